/*
 * Contract for getting the exporter of a given format, built for one workbook, its export form and
 * message resolver.
 */
package com.obsabex.jira.jexcel.component.export;

import com.obsabex.jira.jexcel.pojo.ExportForm;
import com.obsabex.jira.jexcel.pojo.MessageResolver;
import com.obsabex.jira.jexcel.pojo.Workbook;

public interface JExcelExporterI {
    JExcelExporter getExporter(
            JExcelExportTypes type,
            Workbook workbook,
            ExportForm options,
            MessageResolver messageResolver
    );
}
