/*
 * Active Objects entity interface for one stored worksheet column; the library generates the
 * implementation and table from these getter and setter pairs. Each column is linked to its
 * workbook through getWorkbookEntity. Preload asks Active Objects to load all fields eagerly, and
 * the unlimited StringLength lets filter hold long text. Column.createFromEntity and
 * Column.populateEntity convert between this entity and Column, but neither reads nor writes the
 * stored columnType, readOnly or createReadOnly values.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@Preload
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public interface ColumnEntity extends Entity, Serializable {

  public String getLabel();

  public void setLabel(String label);

  public String getOriginalLabel();

  public void setOriginalLabel(String originalLabel);

  public String getFieldId();

  public void setFieldId(String fieldId);

  public String getColumnKey();

  public void setColumnKey(String columnKey);

  public int getPosition();

  public void setPosition(int position);

  public WorkbookEntity getWorkbookEntity();

  public void setWorkbookEntity(WorkbookEntity workbook);

  public ColumnType getColumnType();

  public void setColumnType(ColumnType columnType);

  public String getCssClassName();

  public SortType getSortType();

  public void setCssClassName(String cssClassName);

  public void setSortType(SortType sortType);

  @StringLength(StringLength.UNLIMITED)
  public String getFilter();

  @StringLength(StringLength.UNLIMITED)
  public void setFilter(String filter);

  public boolean getReadOnly();

  public void setReadOnly(boolean readOnly);

  public int getWidth();

  public void setWidth(int width);

  public boolean getFreezed();

  public void setFreezed(boolean freezed);

  public boolean isNotNavigable();

  public void setNotNavigable(boolean notNavigable);

  public boolean getCreateReadOnly();

  public void setCreateReadOnly(boolean createReadOnly);

  public String getJiraUniqueId();

  public void setJiraUniqueId(String jiraUniqueId);

}
