/*
 * Declares how workbook content is produced: finding issues for a workbook, building its query,
 * and turning issues into table rows, either as a whole table, one at a time or by issue key.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.cache.Cache;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.obsabex.jira.jexcel.pojo.Row;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.util.List;

public interface ContentService
{

	List<Issue> findIssuesForWorkbook(ApplicationUser user, Workbook workbook);
	/**
	 * This overload takes no row cap; the overload below adds one.
	 */
	List<Row> createTableContent(ApplicationUser user, Workbook workbook, List<Issue> issues)
			throws ColumnLayoutStorageException, ColumnLayoutException;
	/**
	 * Two ways to build a single row: from an issue id looked up for a given user, or from an
	 * issue object already loaded.
	 */
	Row createRowFromIssue(ApplicationUser user, Workbook workbook, Long issueId, boolean singleIssue);
	Row createRowFromIssue(Workbook workbook, Issue issue, boolean singleIssue);
	List<Row> createRowsByKeys(ApplicationUser user, Workbook workbook, List<String> keys)
			throws ColumnLayoutStorageException, ColumnLayoutException;
	/**
	 * Exposes a String-to-String cache from the Atlassian cache library.
	 */
	Cache<String, String> getCache();
	Query createQuery(final ApplicationUser user, final Workbook workbook, final boolean withResolutionCheck);
	/**
	 * limit caps the number of rows; 0 or less means no limit.
	 */
	List<Row> createTableContent(final ApplicationUser user, final Workbook workbook, final List<Issue> issues,
			final int limit)
			throws ColumnLayoutStorageException, ColumnLayoutException;
}
