/*
 * Serializable holder of the available and default column lists, read and written by Jackson
 * through its private fields. It stores the list references it is given, without copying or
 * checking them.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ColumnsWrapper implements Serializable {
  private static final long serialVersionUID = 891970186820522232L;

  private List<Column> availableColumns;
  private List<Column> defaultColumns;

  public List<Column> getAvailableColumns() {
    return availableColumns;
  }

  public void setAvailableColumns(List<Column> availableColumns) {
    this.availableColumns = availableColumns;
  }

  public List<Column> getDefaultColumns() {
    return defaultColumns;
  }

  public void setDefaultColumns(List<Column> defaultColumns) {
    this.defaultColumns = defaultColumns;
  }
}
