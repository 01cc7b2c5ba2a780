/*
 * Builds a single-sheet Excel .xls workbook with Apache POI for an issue export and writes it to a
 * stream. The constructor creates the workbook, recolors palette slots and builds one shared set
 * of named cell styles, and every cell later takes its style from that map. The sheet puts an info
 * banner, a sum row and the column labels above the data and freezes those three rows. Each
 * exported value is stored by its type: numbers, hour totals, plain text, or hyperlinks for issue
 * keys and link-type cells. write only serializes what earlier calls added, so it comes after
 * createHeader, the addRow calls and createFooter.
 */
package com.obsabex.jira.jexcel.component.export;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.obsabex.jira.jexcel.pojo.Column;
import com.obsabex.jira.jexcel.pojo.ColumnEnum;
import com.obsabex.jira.jexcel.pojo.ColumnType;
import com.obsabex.jira.jexcel.pojo.MessageResolver;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFHyperlink;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.CellReference;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;

public class JExcelXlsExporter implements JExcelExporter
{
    /**
     * One workbook holding a single sheet; every row this class creates goes to that sheet.
     */
    private HSSFWorkbook wb;
    private HSSFSheet    sheet;

    /**
     * wbName, issueCount and exportDate fill the banner message; issueCount also fixes the last
     * row of each sum formula.
     */
    private final String  wbName;
    private final Integer issueCount;
    private final String  exportDate;
    private final String  baseUrl;

    /**
     * One above the longest text a cell may hold; addRow cuts text of this length or longer to
     * 32767 characters.
     */
    private final int MAX_TEXT_LENGTH = 32768;
    /**
     * Zero-based sheet rows: banner at 0, sums at 1, labels at 2, so FREEZE_ROWS of 3 keeps all
     * three visible while scrolling.
     */
    private final int INFO_ROW        = 0;
    private final int HEADER_ROW      = 2;
    private final int SUM_ROW         = 1;
    private final int FREEZE_ROWS     = HEADER_ROW + 1;
    /**
     * Width of the last column in POI's units of 1/256 of a character, so 10240 is 40 characters.
     */
    private final int WIDE_COLUMN     = 10240;
    private final String INFO_MESSAGE = "com.obsabex.jira.common.workbook.export.info";

    private final String CREDIT;

    /**
     * SUM is the i18n key for the sum row label; SUM_FORMULA uses its first argument, the column
     * letters, twice, then the first and last row numbers.
     */
    private final String SUM         = "com.obsabex.jira.common.workbook.export.sum";
    private final String SUM_FORMULA = "SUM(%1$s%2$d:%1$s%3$d)";

    /**
     * Keys into stylesMap; AGGREGATE_ID has the same text as AGGREGATE_STYLE but is matched
     * against column key ids rather than naming a style.
     */
    private final String HEADER_STYLE       = "header";
    private final String INFO_STYLE         = "info";
    private final String RIGHT_ALIGNED_INFO = "right";
    private final String LINK_STYLE         = "link";
    private final String DEFAULT_STYLE = "default";
    private final String DATE_STYLE    = "date";
    private final String NUMBER_STYLE = "number";
    private final String SUM_STYLE        = "sum";
    private final String AGGREGATE_STYLE  = "aggregate";
    private final String AGGREGATE_ID     = "aggregate";

    private final String INTEGER_STYLE = "integer";
    /**
     * Equals the length of AGGREGATE_ID, so addRow compares exactly that many leading characters
     * of a column key id.
     */
    private final int AGGREGATE_ID_LENGTH = 9;

    /**
     * Added to FREEZE_ROWS this places the lite footer at sheet index 18.
     */
    private static final int LITE_ROWS_LIMIT = 15;
    private static final String LITE_FOOTER = "com.obsabex.jira.jexcel.menu.workbook.export.liteLimit.noLink";
    private static final String PRO_LINK = "https://marketplace.example/plugins/export-pro/overview";
    private final String URL_MIDDLE = "/browse/";

    /**
     * Each RGB triple replaces the color in the matching palette slot below.
     */
    private final byte[] headerRGB = {-39, -39, -39};
    private final byte[] infoRGB   = {32, 80, -127};
    private final byte[] borderRGB = {127, 127, 127};

    /**
     * Slots of the workbook's custom palette that get overwritten; styles refer to slot numbers,
     * so a new color here changes every style using that slot.
     */
    private final short INFO_COLOR_INDEX   = 18;
    private final short HEADER_COLOR_INDEX = 22;
    private final short BORDER_COLOR_INDEX = 48;

    private final I18nResolver i18nResolver;
    /**
     * Built once and shared by all cells, which keeps the workbook under the HSSF cap on distinct
     * cell styles that a style per cell would reach on large exports.
     */
    private Map<String, CellStyle> stylesMap;
    private HSSFPalette            palette;

    /**
     * The palette field must be set before initStyles, which reads it for the banner fill; baseUrl
     * is read once here and reused for every issue-key link.
     */
    public JExcelXlsExporter(String wbName, int issueCount, String exportDate,
            I18nResolver i18nResolver, MessageResolver messageResolver)
    {
        wb = new HSSFWorkbook();
        sheet = wb.createSheet();

        this.wbName = wbName;
        this.issueCount = issueCount;
        this.exportDate = exportDate;
        this.i18nResolver = i18nResolver;
        this.palette = wb.getCustomPalette();

        this.initColors(palette);
        stylesMap = new HashMap<>();
        initStyles(stylesMap);

        ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
        this.baseUrl = applicationProperties.getString(APKeys.JIRA_BASEURL);
        // getCreditMessage answers an i18n key; the info row resolves it with getText.
        CREDIT = messageResolver.getCreditMessage();
    }

    /**
     * Every style sets top vertical alignment so multi-line wrapped cells line up with their
     * neighbours; addRow replaces a cell's whole style, so these never combine.
     */
    private void initStyles(Map<String, CellStyle> styleMap) {
        wb.createDataFormat();

        CellStyle style = wb.createCellStyle();
        style.setWrapText(true);
        style.setVerticalAlignment(CellStyle.VERTICAL_TOP);
        styleMap.put(DEFAULT_STYLE, style);

        CellStyle linkStyle = wb.createCellStyle();
        Font linkFont = wb.createFont();
        linkFont.setColor(HSSFColor.BLUE.index);
        linkFont.setUnderline(Font.U_SINGLE);
        linkStyle.setFont(linkFont);
        linkStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
        styleMap.put(LINK_STYLE, linkStyle);

        CreationHelper createHelper = wb.getCreationHelper();
        CellStyle dateStyle = wb.createCellStyle();
        // 12-hour clock followed by an AM/PM marker.
        dateStyle.setDataFormat(createHelper.createDataFormat().getFormat("yyyy.MM.dd hh:mm a"));
        dateStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
        styleMap.put(DATE_STYLE, dateStyle);

        CellStyle aggregateStyle = wb.createCellStyle();
        // Two decimals plus a literal h: the value 1.5 displays as 1.50h.
        aggregateStyle.setDataFormat(createHelper.createDataFormat().getFormat("0.00\"h\""));
        aggregateStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
        styleMap.put(AGGREGATE_STYLE, aggregateStyle);

        CellStyle integerStyle = wb.createCellStyle();
        // General format shows whole numbers without forced decimals, so 42 displays as 42 rather
        // than 42.00.
        integerStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("General"));
        integerStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
        styleMap.put(INTEGER_STYLE, integerStyle);

        CellStyle numberStyle = wb.createCellStyle();
        numberStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("0.00"));
        numberStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
        styleMap.put(NUMBER_STYLE, numberStyle);

        CellStyle headerStyle = wb.createCellStyle();
        Font headerFont = wb.createFont();
        headerFont.setBold(true);
        headerStyle.setFont(headerFont);
        headerStyle.setFillForegroundColor(HEADER_COLOR_INDEX);
        headerStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        headerStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
        headerStyle.setAlignment(CellStyle.ALIGN_CENTER);
        styleMap.put(HEADER_STYLE, headerStyle);

        CellStyle infoStyle = wb.createCellStyle();
        Font infoFont = wb.createFont();
        infoFont.setBold(true);
        infoFont.setColor(HSSFColor.WHITE.index);
        infoStyle.setFont(infoFont);
        infoStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
        // Resolves to the same slot index that initColors recolored.
        infoStyle.setFillForegroundColor(palette.getColor(INFO_COLOR_INDEX).getIndex());
        infoStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        styleMap.put(INFO_STYLE, infoStyle);

        CellStyle sumStyle = wb.createCellStyle();
        sumStyle.setDataFormat(HSSFDataFormat.getBuiltinFormat("0.00"));
        sumStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
        Font sumFont = wb.createFont();
        sumFont.setBold(true);
        sumStyle.setFont(sumFont);
        styleMap.put(SUM_STYLE, sumStyle);

        CellStyle rightAlignedInfoStyle = wb.createCellStyle();
        // Shares infoFont so the right-aligned credit matches the banner's bold white text.
        rightAlignedInfoStyle.setFont(infoFont);
        rightAlignedInfoStyle.setAlignment(CellStyle.ALIGN_RIGHT);
        rightAlignedInfoStyle.setVerticalAlignment(CellStyle.VERTICAL_TOP);
        rightAlignedInfoStyle.setFillForegroundColor(palette.getColor(INFO_COLOR_INDEX).getIndex());
        rightAlignedInfoStyle.setFillPattern(CellStyle.SOLID_FOREGROUND);
        styleMap.put(RIGHT_ALIGNED_INFO, rightAlignedInfoStyle);
    }

    /**
     * Overwrites three slots in the given palette; the constructor passes the workbook's own
     * palette.
     */
    public void initColors(HSSFPalette palette)
    {
        setColor(palette, infoRGB, INFO_COLOR_INDEX);
        setColor(palette, headerRGB, HEADER_COLOR_INDEX);
        setColor(palette, borderRGB, BORDER_COLOR_INDEX);
    }

    /**
     * Builds the banner, sum row and labels, then filters over the label cells and freezes the
     * rows above the data; it expects at least one column, since the last column index sets the
     * credit cell and the filter range.
     */
    @Override public void createHeader(List<Column> columns)
    {
        createInfoRow(columns);
        createSumRow(columns);
        createHeaderRow(columns);
        sheet.setAutoFilter(new CellRangeAddress(HEADER_ROW, HEADER_ROW, 0, columns.size() - 1));
        sheet.createFreezePane(0, FREEZE_ROWS);
    }

    private void createSumRow(List<Column> columns)
    {
        Row sumRow = sheet.createRow(SUM_ROW);
        Cell sumCell = sumRow.createCell(0);
        sumCell.setCellValue(i18nResolver.getText(SUM));
        sumCell.setCellStyle(stylesMap.get(SUM_STYLE));

        // first data row in 1-based spreadsheet notation
        int sumStart = HEADER_ROW + 2;
        // With issueCount 10 the range covers rows 4 to 13, so the column at index 1 gets
        // SUM(B4:B13); with issueCount 0 the range ends one row above its start.
        int sumEnd = sumStart + issueCount - 1;
        // Starts at 1 because column 0 holds the label; only numeric columns other than comment
        // and attachment get a formula, the same test addRow uses for NUMBER_STYLE, and the others
        // stay blank but bold.
        for (int index = 1; index < columns.size(); index++) {
            Cell cell = sumRow.createCell(index);
            cell.setCellStyle(stylesMap.get(SUM_STYLE));
            if (ColumnType.NUMBER.equals(columns.get(index).getType())
                    && !ColumnEnum.COMMENT.equals(columns.get(index).getColumnKeyEnum())
                    && !ColumnEnum.ATTACHMENT.equals(columns.get(index).getColumnKeyEnum())) {
                // Turns a zero-based index into column letters: 1 gives B, 26 gives AA.
                String col = CellReference.convertNumToColString(index);
                cell.setCellType(Cell.CELL_TYPE_FORMULA);
                cell.setCellFormula(String.format(SUM_FORMULA, col, sumStart, sumEnd));
            }
        }
    }

    private void createInfoRow(List<Column> columns)
    {
        Row xlsInfoRow = sheet.createRow(INFO_ROW);
        // 1.4 times the sheet's default height, so a 15 point default gives a 21 point banner.
        xlsInfoRow.setHeightInPoints((float) (1.4 * sheet.getDefaultRowHeightInPoints()));
        Cell infoCell = xlsInfoRow.createCell(0);
        infoCell.setCellValue(i18nResolver.getText(INFO_MESSAGE,
                new Serializable[]{wbName, issueCount, exportDate}));
        // The credit text sits in the last column, across from the message in column 0.
        Cell creditCell = xlsInfoRow.createCell(columns.size() - 1);
        creditCell.setCellValue(i18nResolver.getText(CREDIT));
        // CREATE_NULL_AS_BLANK creates the empty cells between the two texts, so the fill runs
        // across every column.
        for (int index = 0; index < columns.size(); index++) {
            xlsInfoRow.getCell(index, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK).setCellStyle(stylesMap.get(INFO_STYLE));
        }
        // The loop gave the credit cell INFO_STYLE, so this must come after it to right-align the
        // credit.
        creditCell.setCellStyle(stylesMap.get(RIGHT_ALIGNED_INFO));
    }

    private void createHeaderRow(List<Column> columns)
    {
        // Labels go in list order, so each label's cell index matches the position addRow uses for
        // that column's values.
        Row xlsRow = sheet.createRow(HEADER_ROW);
        int cellNum = 0;
        for (Column column : columns) {
            Cell cell = xlsRow.createCell(cellNum++);
            cell.setCellValue(column.getLabel());
            cell.setCellStyle(stylesMap.get(HEADER_STYLE));
        }
    }

    @Override public void addRow(com.obsabex.jira.jexcel.pojo.Row row, List<Column> columns)
    {
        // A row number of 1 lands at sheet index 3, directly below the labels.
        Row xlsRow = sheet.createRow(row.getRowNum() + HEADER_ROW);
        int cellNum = 0;
        for (Column column : columns) {
            // Widths are set again on every row; the summary test wins over the last-column test,
            // and 15000 and 5000 are about 58 and 19 characters.
            if (ColumnEnum.SUMMARY.getId().equals(column.getValue())) {
                sheet.setColumnWidth(cellNum, 15000);
            } else if (cellNum == columns.size() - 1) {
                sheet.setColumnWidth(cellNum, WIDE_COLUMN);
            } else {
                sheet.setColumnWidth(cellNum, 5000);
            }

            Cell cell = xlsRow.createCell(cellNum++);
            // Styles are assigned in layers: default, then date, then number, then by value type,
            // then link style, each replacing the one before.
            cell.setCellStyle(stylesMap.get(DEFAULT_STYLE));

            if (ColumnType.DATE.equals(column.getType())) {
                cell.setCellStyle(stylesMap.get(DATE_STYLE));
            }

            if (ColumnType.NUMBER.equals(column.getType()) && !ColumnEnum.COMMENT.equals(column.getColumnKeyEnum()) && !ColumnEnum.ATTACHMENT.equals(column.getColumnKeyEnum())) {
                cell.setCellStyle(stylesMap.get(NUMBER_STYLE));
            }

            // Every column needs an entry in the row's cell map, since the result is used without
            // a null check; cells not ready for export keep the layered style and no value.
            com.obsabex.jira.jexcel.pojo.Cell jexcelCell = row.getCells().get(column.getValue());
            if (jexcelCell.isExportReady()) {
                Object visibleValue = jexcelCell.getExportableValue();
                boolean integerNum = false;
                // Empty text leaves the cell blank but styled, and the hyperlink steps below still
                // run.
                if (!visibleValue.toString().isEmpty()) {
                    if (visibleValue instanceof Double) {
                        cell.setCellValue(((Double) visibleValue).doubleValue());
                    } else if (visibleValue instanceof Long) {
                        cell.setCellValue(((Long) visibleValue).doubleValue());
                        cell.setCellStyle(stylesMap.get(INTEGER_STYLE));
                    } else if (visibleValue instanceof Float) {
                        cell.setCellValue(((Float) visibleValue).doubleValue());
                    } else {
                        // aggregate columns carry hour values with an "h" suffix
                        boolean aggregate;
                        try {
                            aggregate = AGGREGATE_ID.equals(column.getColumnKeyEnum().getId().substring(0, AGGREGATE_ID_LENGTH));
                        } catch (StringIndexOutOfBoundsException | NullPointerException e1) {
                            aggregate = false;
                        }
                        if (aggregate) {
                            // Only the first h goes: 2.5h becomes 2.5, stored as the number 2.5
                            // and shown as 2.50h.
                            visibleValue = visibleValue.toString().replaceFirst("h", "");
                            cell.setCellStyle(stylesMap.get(AGGREGATE_STYLE));
                        }
                        try {
                            // Any text Double.valueOf accepts becomes a number, so 007 is stored
                            // as 7.0; only text that fails to parse stays a string.
                            cell.setCellValue(Double.valueOf(visibleValue.toString()));
                        } catch (NumberFormatException e) {
                            String visibleString = visibleValue.toString();
                            // setting the length to 32768 will cause an exception IllegalArgumentException
                            if (visibleString.length() >= MAX_TEXT_LENGTH) {
                                // A 40000-character value keeps its first 32767 characters.
                                cell.setCellValue(visibleString.substring(0, 32767));
                            } else {
                                cell.setCellValue(visibleString);
                            }
                        }
                    }
                }

                // Both checks can apply to one cell; the later link-type check then sets the
                // hyperlink that remains.
                if (ColumnEnum.ISSUE_KEY.getId().equals(column.getValue())) {
                    createHyperlinkIssueKey(column, row, cell);
                }
                if (jexcelCell.isLinkTypeExport()) {
                    createHyperlinkInCell(column, row, cell);
                }
            }
        }

    }

    /**
     * The address comes from the cell's visible value, not from the exportable value written into
     * the cell, and LINK_STYLE replaces whatever style the cell had.
     */
    private void createHyperlinkInCell(Column column, com.obsabex.jira.jexcel.pojo.Row row, Cell cell)
    {
        CreationHelper createHelper = wb.getCreationHelper();
        HSSFHyperlink link = (HSSFHyperlink) createHelper.createHyperlink(HSSFHyperlink.LINK_FILE);
        link.setAddress(String.valueOf(row.getCells().get(column.getValue()).getVisibleValue()));
        cell.setHyperlink(link);
        cell.setCellStyle(stylesMap.get(LINK_STYLE));
    }
    /**
     * Builds the address as the instance base URL, then /browse/, then the visible issue key, and
     * restyles the cell as a link.
     */
    private void createHyperlinkIssueKey(Column column, com.obsabex.jira.jexcel.pojo.Row row, Cell cell)
    {
        CreationHelper createHelper = wb.getCreationHelper();
        HSSFHyperlink link = (HSSFHyperlink) createHelper.createHyperlink(HSSFHyperlink.LINK_URL);
        String issueKey = String.valueOf(row.getCells().get(column.getValue()).getVisibleValue());
        link.setAddress(baseUrl + URL_MIDDLE + issueKey);
        cell.setHyperlink(link);
        cell.setCellStyle(stylesMap.get(LINK_STYLE));
    }

    /**
     * Only non-pro exports get the footer, placed at sheet index 18 with an i18n text and a fixed
     * hyperlink.
     */
    @Override public void createFooter(boolean isPro)
    {
        if (!isPro) {
            CreationHelper createHelper = wb.getCreationHelper();
            Row footerRow = sheet.createRow(LITE_ROWS_LIMIT + FREEZE_ROWS);
            Cell footerCell = footerRow.createCell(0);
            HSSFHyperlink link = (HSSFHyperlink) createHelper.createHyperlink(HSSFHyperlink.LINK_FILE);
            link.setAddress(PRO_LINK);
            footerCell.setHyperlink(link);
            footerCell.setCellStyle(stylesMap.get(LINK_STYLE));
            footerCell.setCellValue(i18nResolver.getText(LITE_FOOTER));
        }
    }

    /**
     * Serializes the whole workbook built so far to the given stream.
     */
    @Override public void write(OutputStream stream) throws IOException
    {
        wb.write(stream);
    }

    @Override public String getExtension()
    {
        return "xls";
    }

    /**
     * Replaces the slot's color with the three bytes and returns the color now at that slot;
     * initColors ignores the return value.
     */
    private HSSFColor setColor(HSSFPalette palette, byte[] RGBColor, short index) {
        palette.setColorAtIndex(index, RGBColor[0], RGBColor[1], RGBColor[2]);
        return palette.getColor(index);
    }
}
