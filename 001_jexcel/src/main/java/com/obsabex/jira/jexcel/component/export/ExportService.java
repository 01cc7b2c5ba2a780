/*
 * Declares the single operation for exporting a workbook as a zip for a user, driven by the form's
 * options and a message resolver.
 */
package com.obsabex.jira.jexcel.component.export;

import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.pojo.ExportForm;
import com.obsabex.jira.jexcel.pojo.MessageResolver;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.io.IOException;

public interface ExportService {
    /**
     * The checked exceptions allow column-layout lookups while preparing the workbook, plus I/O
     * failures.
     */
    void createZip(Workbook workbook, ExportForm form, ApplicationUser user, MessageResolver messageResolver) throws IOException, ColumnLayoutStorageException, ColumnLayoutException;
}
