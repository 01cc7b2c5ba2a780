/*
 * Reads a cell's value by delegating to the cell's own getVisibleValue.
 */
package com.obsabex.jira.jexcel.pojo;

/**
 * VisibleValue lekérés implementációja.
 */
public class VisibleValueAccessor implements ValueAccessor
{

	@Override
	public Object getVisibleValue(Cell cell)
	{
		return cell.getVisibleValue();
	}

}
