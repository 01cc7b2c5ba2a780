package com.obsabex.jira.jexcel.pojo;

/**
 * Cella értékének lekérése.
 */
public interface ValueAccessor
{
	Object getVisibleValue(Cell cell);
}
