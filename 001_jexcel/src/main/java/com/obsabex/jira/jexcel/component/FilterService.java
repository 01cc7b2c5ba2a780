/*
 * Declares the filter operations for workbooks: creating a saved filter from a workbook's projects
 * or from a given query string, listing the filters a user can use, and loading one filter by id,
 * each answered with plugin Filter objects.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.pojo.Filter;
import com.obsabex.jira.jexcel.pojo.WorkbookData;

import java.util.List;

public interface FilterService {
	Filter createFilter(ApplicationUser user, WorkbookData workbook) throws ColumnLayoutStorageException, ColumnLayoutException;
	Filter createFilterFromQuery(ApplicationUser user, WorkbookData workbook, String query) throws ColumnLayoutStorageException, ColumnLayoutException;
	List<Filter> findFilters(ApplicationUser remoteUser) throws ColumnLayoutStorageException, ColumnLayoutException;
	Filter findFilterById(ApplicationUser remoteUser, Long filterId) throws ColumnLayoutStorageException, ColumnLayoutException;
}
