/*
 * Builds an HTML export from Velocity templates under templates/. Header, rows and footer are each
 * rendered when their method is called and appended to their own buffer; write then renders the
 * page template with those three strings plus the workbook name, issue count, export date, year
 * and encoding, and copies the bytes to the stream. Before each row is rendered, its number
 * columns get their visible values rounded to two places. Nothing resets the buffers, so repeated
 * header or footer calls show up repeated in the page.
 */
package com.obsabex.jira.jexcel.component.export;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.velocity.VelocityManager;
import com.obsabex.jira.jexcel.pojo.Cell;
import com.obsabex.jira.jexcel.pojo.Column;
import com.obsabex.jira.jexcel.pojo.ColumnEnum;
import com.obsabex.jira.jexcel.pojo.ColumnType;
import com.obsabex.jira.jexcel.pojo.ExportForm;
import com.obsabex.jira.jexcel.pojo.MessageResolver;
import com.obsabex.jira.jexcel.pojo.Row;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JExcelHtmlExporter implements JExcelExporter {

    private static final Logger LOG = LoggerFactory.getLogger(JExcelHtmlExporter.class);

    private static final String DIRNAME_PATH = "templates/";
    private static final String FILENAME = "htmlExport.vm";
    private static final String ROWFILENAME = "htmlExportRow.vm";
    private static final String HEADERFILENAME = "htmlExportHeader.vm";
    private static final String FOOTERFILENAME = "htmlExportFooter.vm";
    private static final String URL_MIDDLE = "browse";
    private static final String LITE_FOOTER = "com.obsabex.jira.jexcel.menu.workbook.export.liteLimit";
    private final String CREDIT;
    private final VelocityManager velocityManager;
    private final I18nResolver i18nResolver;
    /**
     * Read once from the jira.baseurl application property; given to every render and, for rows,
     * to the template context for issue links.
     */
    private final String baseUrl;
    /**
     * Holds the JVM file.encoding system property; passed to every render and exposed to the page
     * template as encoding.
     */
    private final String webworkEncoding;

    private final String wbName;
    private final int issueCount;
    private final String exportDate;
    private final int thisYear;

    /**
     * Decimal places kept when number cells are rounded.
     */
    private final int SCALE = 2;

    private ExportForm options;

    /**
     * Column ids that start with this prefix are treated as aggregate hour values in
     * formatVisibleValues.
     */
    private final String AGGREGATE_ID = "aggregate";
    private final int AGGREGATE_ID_LENGTH = AGGREGATE_ID.length();

    /**
     * Rendered HTML fragments build up here across calls until getResult reads them.
     */
    private final StringBuilder exportedTableRows;
    private final StringBuilder exportedTableHeader;
    private final StringBuilder exportedTableFooter;

    public JExcelHtmlExporter(
            String wbName,
            int issueCount,
            String exportDate,
            int thisYear,
            ExportForm options,
            I18nResolver i18nResolver,
            MessageResolver messageResolver
    ) {
        this.exportedTableRows = new StringBuilder();
        this.exportedTableHeader = new StringBuilder();
        this.exportedTableFooter = new StringBuilder();

        // Velocity and application properties come from Jira's static ComponentAccessor rather
        // than being passed in.
        this.velocityManager = ComponentAccessor.getVelocityManager();
        ApplicationProperties applicationProperties = ComponentAccessor.getApplicationProperties();
        this.baseUrl = applicationProperties.getString("jira.baseurl");
        this.webworkEncoding = System.getProperty("file.encoding");
        this.wbName = wbName;
        this.issueCount = issueCount;
        this.exportDate = exportDate;
        this.thisYear = thisYear;
        this.options = options;
        this.i18nResolver = i18nResolver;
        this.CREDIT = messageResolver.getCreditMessage();
    }

    @Override
    public void addRow(Row row, List<Column> columns) {
        Map<String, Object> context = new HashMap<>();
        // Visible values are set on the cells before rendering, so the row template sees the
        // rounded numbers.
        formatVisibleValues(row, columns);

        context.put("urlMiddle", URL_MIDDLE);
        context.put("baseUrl", baseUrl);
        context.put("row", row);
        context.put("columns", columns);
        context.put("options", options);

        // Each call renders one row fragment and appends it, so rows appear in call order.
        this.exportedTableRows.append(velocityManager.getEncodedBody(
                DIRNAME_PATH,
                ROWFILENAME,
                baseUrl,
                webworkEncoding,
                context
        ));
    }

    @Override
    public void write(OutputStream os) throws IOException {

        // The whole page is rendered in memory before any byte reaches the stream.
        byte[] buffer = getResult();

        os.write(buffer, 0, buffer.length);
    }

    @Override
    public String getExtension() {
        return "html";
    }

    private byte[] getResult() {

        Map<String, Object> context = new HashMap<>();

        context.put("rows", this.exportedTableRows.toString());
        context.put("header", this.exportedTableHeader.toString());
        context.put("footer", this.exportedTableFooter.toString());
        context.put("wbName", this.wbName);
        context.put("issueCount", this.issueCount);
        context.put("exportDate", this.exportDate);
        context.put("thisYear", this.thisYear);
        context.put("encoding", this.webworkEncoding);

        // getBytes with no argument encodes with the platform default charset.
        return velocityManager.getEncodedBody(
                DIRNAME_PATH,
                FILENAME,
                baseUrl,
                webworkEncoding,
                context
        ).getBytes();
    }

    @Override
    public void createHeader(List<Column> columns) {
        Map<String, Object> context = new HashMap<>();

        context.put("columns", columns);
        // Appends, so each call adds another header block.
        this.exportedTableHeader.append(
                velocityManager.getEncodedBody(
                        DIRNAME_PATH,
                        HEADERFILENAME,
                        baseUrl,
                        webworkEncoding,
                        context
                )
        );
    }

    @Override
    public void createFooter(boolean isPro) {
        Map<String, Object> context = new HashMap<>();

        // Pro gets a single space as footer text; otherwise the footer element carries the
        // localized lite-limit message.
        if (isPro) {
            context.put("footerText", " ");
        } else {
            StringBuilder footerText = new StringBuilder();

            footerText
                    .append("<footer> <span id='footerText'>")
                    .append(this.i18nResolver.getText(LITE_FOOTER))
                    .append("</span> </footer>");

            context.put("footerText", footerText.toString());
        }

        this.exportedTableFooter.append(
                velocityManager.getEncodedBody(
                        DIRNAME_PATH,
                        FOOTERFILENAME,
                        baseUrl,
                        webworkEncoding,
                        context
                )
        );
    }

    /**
     * Sets each listed column's visible value from its exportable value, rounding non-null values
     * of number columns other than comment and attachment to SCALE places; other values are copied
     * as they are.
     */
    private void formatVisibleValues(Row row, List<Column> columns) {
        for (Column column : columns) {
            Cell cell = row.getCells().get(column.getValue());
            Object value = cell.getExportableValue();

            if (value != null && ColumnType.NUMBER.equals(column.getType())) {
                if (
                        !ColumnEnum.COMMENT.equals(column.getColumnKeyEnum())
                                && !ColumnEnum.ATTACHMENT.equals(column.getColumnKeyEnum())
                                ) {
                    boolean aggregate;
                    try {
                        // Compares the first nine characters of the column id with "aggregate":
                        // "aggregatetimespent" matches, "timespent" has nine characters and fails
                        // the compare, and a shorter id such as "votes" throws
                        // StringIndexOutOfBoundsException; that, or a null enum or id, counts as
                        // not aggregate.
                        aggregate = AGGREGATE_ID.equals(column.getColumnKeyEnum().getId().substring(0, AGGREGATE_ID_LENGTH));
                    } catch (StringIndexOutOfBoundsException | NullPointerException e) {
                        aggregate = false;
                    }
                    // Empty strings are left as they are; other strings are rounded either as
                    // aggregate hours or as plain numbers.
                    if (value instanceof String && !((String) value).isEmpty()) {
                        if (aggregate) {
                            // aggregate values carry an "h" suffix; round the number and keep the suffix
                            String val = ((String) value);

                            // Every h is removed, not only the suffix; "3.456h" becomes "3.456",
                            // then "3.46", then "3.46h". If parsing fails, the h-stripped text
                            // still gets an h added.
                            val = val.replace("h", "");
                            try {
                                // BigDecimal parses the text exactly, so "1.005" rounds HALF_UP to
                                // "1.01".
                                val = new BigDecimal(val)
                                        .setScale(SCALE, RoundingMode.HALF_UP)
                                        .toString();
                            } catch (NumberFormatException ignored) {
                            }
                            value = val.concat("h");
                        } else {
                            // Formatting uses the default locale, so "2.5" may give "2.50" or
                            // "2,50". Text that is not a number passes through unchanged.
                            try {
                                value = String.format("%.2f", Double.valueOf((String) value));
                            } catch (NumberFormatException ignored) {
                            }
                        }
                    } else if (
                            value instanceof Double
                                    || value instanceof Long
                                    || value instanceof Float
                            ) {
                        // The number goes through its toString, so rounding works on the printed
                        // decimal: a Double 2.675 becomes 2.68. The result is always a double, so
                        // a Long 7 becomes 7.0 and 2.5 stays 2.5 rather than 2.50. Integer and
                        // other Number types are not rounded.
                        value = new BigDecimal(value.toString())
                                .setScale(SCALE, RoundingMode.HALF_UP)
                                .doubleValue();
                    }
                }
            }
            // Runs for every column, so values that skip rounding, nulls included, still become
            // the visible value.
            cell.setVisibleValue(value);
        }
    }
}
