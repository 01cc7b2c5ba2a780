/*
 * Declares a two-step cell fill: a check on whether a column's cell needs values, then the step
 * that writes an issue's value for that column into the cell.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.issue.Issue;
import com.obsabex.jira.jexcel.pojo.Cell;
import com.obsabex.jira.jexcel.pojo.Column;
import com.obsabex.jira.jexcel.pojo.HtmlValueHolder;
import com.obsabex.jira.jexcel.pojo.Workbook;

public interface IssueValueService {

	boolean shouldPopulateCellValues(Column column, Cell cell);

	void populateCellValues(Column column, Issue issue, Cell cell, Workbook workbook, HtmlValueHolder holder);

}
