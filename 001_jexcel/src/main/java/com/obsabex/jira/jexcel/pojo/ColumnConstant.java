package com.obsabex.jira.jexcel.pojo;

import java.util.Set;

/**
 * Source of the fixed column definitions. getEverPresentColumns returns heading keys rather
 * than Column objects. Column equality uses label and value only, so the returned sets hold at
 * most one column per label and field id pair.
 */
public interface ColumnConstant {
  /**
   * Get all the static columns.
   * 
   * @return {@link Set} of {@link Column}
   */
  Set<Column> getStaticColumns();

  /**
   * Get all the user name columns.
   * 
   * @return {@link Set} of {@link Column}
   */
  Set<Column> getUserNameColumns();

  /**
   * Get the heading keys of the columns that must always be present.
   * 
   * @return {@link Set} of {@link String} heading keys
   */
  Set<String> getEverPresentColumns();

  // Static Columns.

  /**
   * @return {@link Column} object for static parent column.
   */
  Column getParentColumn();

  /**
   * @return {@link Column} object for static flag column.
   */
  Column getFlagColumn();

  /**
   * @return {@link Column} object for static attachment column.
   */
  Column getAttachmentColumn();

  /**
   * @return {@link Column} object for static comment column.
   */
  Column getCommentColumn();

  // UserName Static Columns.

  /**
   * @return {@link Column} object for username of assignee.
   */
  Column getAssigneeUserName();

  /**
   * @return {@link Column} object for username of creator.
   */
  Column getCreatorUserName();

  /**
   * @return {@link Column} object for username of reporter.
   */
  Column getReporterUserName();

  /**
   * @return {@link Column} object for username of multi field.
   */
  Column getCustomMultiUserName();

  /**
   * @return {@link Column} object for username of single field.
   */
  Column getCustomUserName();

  /**
   * @return {@link Column} object for the virtual id column.
   */
  Column getVirtualId();
}
