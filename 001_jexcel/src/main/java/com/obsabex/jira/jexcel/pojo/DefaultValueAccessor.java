/*
 * ValueAccessor whose visible value is the cell's raw value, unchanged.
 */
package com.obsabex.jira.jexcel.pojo;

public class DefaultValueAccessor implements ValueAccessor {

  @Override
  public Object getVisibleValue(Cell cell) {
    return cell.getValue();
  }
}
