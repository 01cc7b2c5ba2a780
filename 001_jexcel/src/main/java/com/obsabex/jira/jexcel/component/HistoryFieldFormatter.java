/*
 * Turns a changed field's raw history value into display text.
 */
package com.obsabex.jira.jexcel.component;

public interface HistoryFieldFormatter {
	String format(String field, String value);
}
