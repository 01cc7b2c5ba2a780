/*
 * Picks and builds the exporter for a requested format. Both builders pass the workbook's name,
 * its row count and the current date formatted with the "clipboard_date_format" pattern; only the
 * HTML exporter also gets the current year and the export form. The same I18nResolver is handed to
 * every exporter built.
 */
package com.obsabex.jira.jexcel.component.export;

import com.atlassian.sal.api.message.I18nResolver;
import com.obsabex.jira.jexcel.component.DateFormatter;
import com.obsabex.jira.jexcel.pojo.ExportForm;
import com.obsabex.jira.jexcel.pojo.MessageResolver;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.util.Calendar;
import java.util.Date;

public class JExcelExporterFactory implements JExcelExporterI {
    /**
     * One instance is shared by every exporter this factory builds.
     */
    private final I18nResolver i18nResolver;

    public JExcelExporterFactory(I18nResolver i18nResolver) {
        this.i18nResolver = i18nResolver;

    }

    public JExcelExporter getExporter(
        JExcelExportTypes type,
        Workbook workbook,
        ExportForm options,
        MessageResolver messageResolver) {
        // A null type makes the switch throw NullPointerException before any case is tried.
        switch (type) {
        case XLS:
            return getXlsExporter(workbook, options, messageResolver);
        case HTML:
            return getHtmlExporter(workbook, options, messageResolver);
        // Reached only by an enum constant that has no case above.
        default:
            throw new IllegalArgumentException("Exporter not found");
        }
    }

    private JExcelExporter getHtmlExporter(
        Workbook workbook,
        ExportForm options,
        MessageResolver messageResolver) {
        // The row count is read once here, so rows added to the workbook after this call are not
        // counted in the export.
        Date now = new Date();
        return new JExcelHtmlExporter(
                workbook.getName(),
                workbook.getRows().size(),
                DateFormatter.format(now, "clipboard_date_format"),
                Calendar.getInstance().get(Calendar.YEAR),
                options, this.i18nResolver, messageResolver);
    }

    private JExcelExporter getXlsExporter(
        Workbook workbook,
        ExportForm options,
        MessageResolver messageResolver) {
        Date now = new Date();
        return new JExcelXlsExporter(
                workbook.getName(),
                workbook.getRows().size(),
                DateFormatter.format(now, "clipboard_date_format"),
                this.i18nResolver, messageResolver);
    }
}
