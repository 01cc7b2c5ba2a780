/*
 * Declares the issue operations behind a workbook: creating or editing one issue from a row,
 * handling many rows at once with a validation result per row, deleting issues together with their
 * children, and validating or applying rows pasted from the clipboard.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.pojo.Column;
import com.obsabex.jira.jexcel.pojo.DeleteResponse;
import com.obsabex.jira.jexcel.pojo.IssueInputParameterWrapper;
import com.obsabex.jira.jexcel.pojo.Row;
import com.obsabex.jira.jexcel.pojo.RowValidationWrapper;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.util.List;

public interface IssueService {

	Row editIssue(ApplicationUser user, Workbook workbook, Row row, Long issueId);

	/**
	 * One create overload takes prepared input parameters; the other takes only the row.
	 */
	Row createIssue(ApplicationUser user, Workbook workbook, Row row, IssueInputParameterWrapper parameters);
	
	Row createIssue(ApplicationUser user, Workbook workbook, Row row);
	
	List<RowValidationWrapper> createOrEditIssueMultiple(ApplicationUser user, Workbook workbook, List<Row> rows);

	DeleteResponse deleteIssuesWithChildren(ApplicationUser user, List<Long> issueIds);

	/**
	 * Fills the given result list with per-row validation wrappers and reports the outcome as a
	 * boolean; may throw ColumnLayoutStorageException or FieldException.
	 */
	boolean validateIssuesFromClipboard(ApplicationUser user, Workbook workbook, List<Row> rows, List<RowValidationWrapper> result) throws ColumnLayoutStorageException, FieldException;

	/**
	 * The row is checked with its index among the pasted rows and the list of virtual IDs passed
	 * alongside it.
	 */
	RowValidationWrapper validateIssueCreateFromClipboard(ApplicationUser user, Workbook workbook, List<Column> columns, 
			Row row, int rowIndex, RowValidationWrapper validationWrapper, List<String> virtualIDList);

	RowValidationWrapper editIssuesFromClipboard(ApplicationUser user, Workbook workbook, List<Column> columns,
			Row row, int rowIndex, RowValidationWrapper validation);
}
