/*
 * Read-only view of a column's name, visibility and editability.
 */
package com.obsabex.jira.simplanner.pojo;

public interface Column {

	String getName();

	boolean isVisible();

	boolean isReadOnly();
}
