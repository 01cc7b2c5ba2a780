/*
 * Sorts columns by ascending position; Integer.compare avoids the overflow that subtracting two
 * extreme positions could cause.
 */
package com.obsabex.jira.jexcel.pojo;

import java.util.Comparator;

/**
 * Orders columns by ascending position.
 */
public class ColumnComparator implements Comparator<Column> {
	@Override
	public int compare(Column o1, Column o2) {
		return Integer.compare(o1.getPosition(), o2.getPosition());
	}
}
