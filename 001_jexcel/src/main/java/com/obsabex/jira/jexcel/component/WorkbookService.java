/*
 * Declares the workbook operations that an implementation provides for a Jira ApplicationUser:
 * creating, saving, copying, finding, loading, deleting and column editing. Methods that create,
 * find, load, maintain or change columns may throw Jira's column layout exceptions, which callers
 * must handle or declare.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.pojo.Column;
import com.obsabex.jira.jexcel.pojo.JexcelProductVersion;
import com.obsabex.jira.jexcel.pojo.OpenWorkbooks;
import com.obsabex.jira.jexcel.pojo.Workbook;
import com.obsabex.jira.jexcel.pojo.WorkbookData;

import java.util.List;

public interface WorkbookService {

	Workbook createWorkbook(ApplicationUser user, WorkbookData workbookData) throws ColumnLayoutStorageException, ColumnLayoutException;

	void saveWorkbook(Workbook workbook, ApplicationUser user);

	Workbook saveWorkbookAs(ApplicationUser user, Workbook workbook, boolean cloneFilter) throws ColumnLayoutStorageException, ColumnLayoutException;

	/**
	 * Takes no user, unlike most other methods, and answers only by id.
	 */
	boolean isWorkbookExist(int workbookId);

	void maintain(ApplicationUser user, Workbook dbWorkbook) throws ColumnLayoutStorageException, ColumnLayoutException;

	List<Workbook> findWorkbooks(ApplicationUser user, boolean withContent) throws ColumnLayoutStorageException, ColumnLayoutException;

	Workbook findWorkbookWithoutData(ApplicationUser user, int workbookId) throws ColumnLayoutStorageException, ColumnLayoutException;

	Workbook findWorkbookWithData(ApplicationUser user, int workbookId) throws ColumnLayoutStorageException, ColumnLayoutException;

	Workbook findWorkbookByName(ApplicationUser user, String workbookName) throws ColumnLayoutStorageException, ColumnLayoutException;

	/**
	 * The id is a boxed Integer, unlike the int ids elsewhere, so callers may pass null.
	 */
	OpenWorkbooks loadOpenWorkbooks(ApplicationUser user, Integer workbookId) throws ColumnLayoutStorageException, ColumnLayoutException;

	/**
	 * Takes only the user and no workbook id, in contrast to deleteWorkbook below.
	 */
	void deleteWorkbooks(ApplicationUser user);

	void deleteWorkbook(ApplicationUser user, int workbookId);

	/**
	 * Receives the chosen column names as strings alongside the full Column list, plus a
	 * restore-defaults flag and the product version.
	 */
	void addOrRemoveColumns(ApplicationUser user, List<String> newColumns, List<Column> allColumns, int workbookId, boolean restoreDefaults,
			JexcelProductVersion version) throws ColumnLayoutStorageException, ColumnLayoutException;

	void saveColumns(ApplicationUser user, List<Column> columns);

	/**
	 * Returns nothing and takes no user, so any result reaches the caller only through the two
	 * lists passed in.
	 */
	void mergeColumns(List<Column> leftColumns, List<Column> rightColumns);

	void setResolutionStatusForWorkbook(ApplicationUser user, Workbook workbook);
}
