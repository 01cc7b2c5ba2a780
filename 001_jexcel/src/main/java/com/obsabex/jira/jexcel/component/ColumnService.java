/*
 * Declares the column operations that build workbook column lists from Jira navigable fields and
 * map the cells of pasted clipboard rows onto those columns.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.pojo.Cell;
import com.obsabex.jira.jexcel.pojo.Column;
import com.obsabex.jira.jexcel.pojo.ColumnEnum;
import com.obsabex.jira.jexcel.pojo.Filter;
import com.obsabex.jira.jexcel.pojo.JexcelProductVersion;
import com.obsabex.jira.jexcel.pojo.Row;
import com.obsabex.jira.jexcel.pojo.RowValidationWrapper;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.util.List;

public interface ColumnService {

	/**
	 * Sets clipboard names for a row and maps its cells to columns
	 * @param counter
	 * @param row
	 * @return the mapped cells together with cell errors and warnings
	 */
	RowValidationWrapper mapColumnNames(int counter, Row row, Workbook workbook, List<Column> allColumns, boolean create);
	/**
	 * Returns true when clipboardName matched a column in the given list, whether the cell was
	 * mapped or only warned about; create selects which read-only flag applies.
	 */
	boolean isMappingColumnSuccessful(List<Column> columns, String clipboardName, RowValidationWrapper response, boolean create,
      Cell cell);
	public List<Column> getAllColumns(ApplicationUser user, boolean skeletonOnly) throws ColumnLayoutStorageException,
			FieldException;
  /**
   * Columns from the user's default column layout plus fixed extras; skeletonOnly limits how much
   * of each column is filled in.
   */
  List<Column> getDefaultColumns(ApplicationUser user, boolean skeletonOnly)
      throws ColumnLayoutStorageException, FieldException, ColumnLayoutException;

	/**
	 * Creates a column POJO
	 * @param col
	 * @param filter
	 */
	public Column createColumn(ColumnLayoutItem col, Filter filter);
	public Column createColumn(NavigableField field, int position, boolean skeletonOnly);
	/**
	 * Builds a column for the field whose id the enum carries.
	 */
	public Column getColumnByEnum(ColumnEnum column);

  /**
   * Returns field ids rather than Column objects; productVersion can remove some ids from the
   * result.
   */
  List<String> getDefaultColumnNames(final ApplicationUser user, final JexcelProductVersion productVersion)
      throws ColumnLayoutException, ColumnLayoutStorageException;
	/**
	 * When forImportClipboard is true, the user-name columns and the virtual id column are added
	 * to the result.
	 */
	List<Column> getAllColumns(ApplicationUser user, boolean skeletonOnly, boolean forImportClipboard)
			throws ColumnLayoutStorageException, FieldException;
}
