/*
 * Column is the in-memory and JSON form of one worksheet column, converted to and from the stored
 * ColumnEntity. createFromEntity builds a Column from a stored row. It resolves type and read-only
 * flags from the ColumnEnum entry whose heading key equals the stored column key, or, when none
 * matches, from the custom field named by the field id. populateEntity writes the column back, and
 * a navigable field, when set, decides the field id and column key. Labels are unescaped on the
 * way in and escaped on the way out through WorkbookServiceImpl.
 */
package com.obsabex.jira.jexcel.pojo;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.NavigableField;
import com.obsabex.jira.jexcel.component.WorkbookServiceImpl;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Field visibility ANY lets Jackson use the private fields, so navigableField and isUsername are
 * kept out of the JSON only by their JsonIgnore marks.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Column implements Serializable {
  private static final long serialVersionUID = -6681603143204718274L;
  private int id;
  private String jiraUniqueId;
  private String label;
  private String originalLabel;
  private String value;
  private ColumnEnum columnKeyEnum;
  private int position;
  private SortType sortType;
  /**
   * Read only by populateEntity, where it overrides value and column key. createFromEntity never
   * sets it and copy does not carry it over.
   */
  @JsonIgnore
  private NavigableField navigableField;
  private String cssClassName;
  /**
   * This default survives only for columns built with new and never given a width, because
   * createFromEntity always overwrites it with the stored width.
   */
  private int width = 100;
  private ColumnType type;
  private String filter;
  private boolean readOnly;
  private boolean createReadOnly;
  private boolean freezed;
  private boolean notNavigable;

  private boolean resizeDisabled;

  /**
   * Carried by copy, but createFromEntity and populateEntity neither read nor store it, so it is
   * lost on a round trip through ColumnEntity.
   */
  @JsonIgnore
  private boolean isUsername = false;

  /**
   * The entity's stored columnType, readOnly and createReadOnly values are not read. These flags
   * are recomputed from the PluginConstants sets, keyed first by column key and, for custom
   * fields, again by custom field type key. customFieldManager is consulted only when the column
   * key matches no ColumnEnum heading key.
   */
  public static Column createFromEntity(ColumnEntity columnEntity, CustomFieldManager customFieldManager) {
    Column column = new Column();

    column.setId(columnEntity.getID());
    column.setJiraUniqueId(columnEntity.getJiraUniqueId());
    column.setLabel(WorkbookServiceImpl.unescapeLabel(columnEntity.getLabel()));
    column.setOriginalLabel(WorkbookServiceImpl.unescapeLabel(columnEntity.getOriginalLabel()));
    column.setValue(columnEntity.getFieldId());
    column.setColumnKeyEnum(ColumnEnum.getByKey(columnEntity.getColumnKey()));
    column.setPosition(columnEntity.getPosition());
    column.setSortType(columnEntity.getSortType());
    column.setFilter(columnEntity.getFilter());
    column.setWidth(columnEntity.getWidth());

    column.setCssClassName(columnEntity.getCssClassName());
    column.setReadOnly(PluginConstants.READ_ONLY_FIELDS.contains(columnEntity.getColumnKey()));
    column.setFreezed(columnEntity.getFreezed());
    column.setNotNavigable(columnEntity.isNotNavigable());
    column.setCreateReadOnly(PluginConstants.CREATE_READ_ONLY_FIELDS.contains(columnEntity.getColumnKey()));
    column.setResizeDisabled(PluginConstants.NOT_RESIZABLE_FIELDS.contains(columnEntity.getColumnKey()));

    // A key such as issue.column.heading.status maps to STATUS and takes its LIST type. Any other
    // key is treated as a custom field looked up by field id, and if that lookup returns null the
    // type stays null.
    if (ColumnEnum.getByKey(columnEntity.getColumnKey()) != null) {
      column.setType(ColumnEnum.getByKey(columnEntity.getColumnKey()).getType());
    } else {
      CustomField cf = customFieldManager.getCustomFieldObject(columnEntity.getFieldId());
      if (cf != null) {
        if (cf.getCustomFieldSearcher() != null && cf.getCustomFieldSearcher().getDescriptor() != null) {
          // The searcher descriptor key picks the type: a searcher keyed daterange gives DATE, and
          // an unlisted key gives NOT_KNOWN.
          column.setType(ColumnType.getBySearcherKey(cf.getCustomFieldSearcher().getDescriptor().getKey()));
        } else {
          column.setType(ColumnType.NOT_KNOWN);
        }
        // Replaces the two read-only flags set above, now matching the custom field type key
        // instead of the column key.
        column.setReadOnly(PluginConstants.READ_ONLY_FIELDS.contains(cf.getCustomFieldType().getKey()));
        column.setCreateReadOnly(PluginConstants.CREATE_READ_ONLY_FIELDS.contains(cf.getCustomFieldType().getKey()));
        // A stored unique id wins, and the custom field type key is only a fallback.
        if (columnEntity.getJiraUniqueId() == null) {
          column.setJiraUniqueId(cf.getCustomFieldType().getKey());
        }
      }
    }

    // fall back to the column key when no unique id could be determined
    if (column.getJiraUniqueId() == null) {
      column.setJiraUniqueId(columnEntity.getColumnKey());
    }

    return column;
  }

  /**
   * Copies every field except navigableField, so a copy later passed to populateEntity takes its
   * field id and column key from value and columnKeyEnum. Strings and enums are shared as
   * references; both are immutable.
   */
  public Column copy() {
    Column column = new Column();

    column.setId(id);
    column.setJiraUniqueId(jiraUniqueId);
    column.setLabel(label);
    column.setOriginalLabel(originalLabel);
    column.setValue(value);
    column.setColumnKeyEnum(columnKeyEnum);
    column.setPosition(position);
    column.setSortType(sortType);
    column.setFilter(filter);
    column.setWidth(width);
    column.setType(type);

    column.setCssClassName(cssClassName);
    column.setReadOnly(readOnly);
    column.setFreezed(freezed);
    column.setNotNavigable(notNavigable);
    column.setCreateReadOnly(createReadOnly);
    column.setResizeDisabled(resizeDisabled);
    column.setIsUsername(isUsername);

    return column;
  }

  /**
   * readOnly, createReadOnly, resizeDisabled and type are not written, and cssClassName is set
   * only for custom field columns. When columnKeyEnum and navigableField are both null, the entity
   * keeps whatever column key it already held. This column is mutated too: a null jiraUniqueId is
   * filled from the custom field type key.
   */
  public void populateEntity(ColumnEntity columnEntity, CustomFieldManager customFieldManager) {
    columnEntity.setLabel(WorkbookServiceImpl.escapeLabel(this.label));
    columnEntity.setOriginalLabel(WorkbookServiceImpl.escapeLabel(this.originalLabel));

    // A null or empty label is replaced by the original label just escaped into the entity.
    if (this.label == null || this.label.isEmpty()) {
      columnEntity.setLabel(columnEntity.getOriginalLabel());
    }

    columnEntity.setFieldId(this.value);
    if (this.columnKeyEnum != null) {
      columnEntity.setColumnKey(this.columnKeyEnum.getKey());
    }

    // overwriting field id and column key from the navigable field
    if (this.navigableField != null) {
      columnEntity.setFieldId(this.navigableField.getId());
      columnEntity.setColumnKey(this.navigableField.getColumnHeadingKey());
    }

    columnEntity.setPosition(this.position);
    columnEntity.setSortType(this.sortType);
    columnEntity.setFilter(this.filter);
    columnEntity.setWidth(this.width);
    columnEntity.setFreezed(this.freezed);
    columnEntity.setNotNavigable(this.notNavigable);

    // Runs after the navigable-field override, so the custom field lookup uses the final column
    // key and field id.
    if (ColumnEnum.getByKey(columnEntity.getColumnKey()) == null) {
      CustomField cf = customFieldManager.getCustomFieldObject(columnEntity.getFieldId());
      if (cf != null) {
        // Every dot and colon in the type key becomes a hyphen, so a.b:c turns into a-b-c, usable
        // as a CSS class name.
        columnEntity.setCssClassName(cf.getCustomFieldType().getKey().replaceAll("[.:]", "-"));
        if (this.jiraUniqueId == null) {
          this.jiraUniqueId = cf.getCustomFieldType().getKey();
        }
      }
    }

    // fall back to the column key when no unique id could be determined
    if (this.jiraUniqueId == null) {
      columnEntity.setJiraUniqueId(columnEntity.getColumnKey());
    } else {
      columnEntity.setJiraUniqueId(this.jiraUniqueId);
    }
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public int getPosition() {
    return position;
  }

  public void setPosition(int position) {
    this.position = position;
  }

  public NavigableField getNavigableField() {
    return navigableField;
  }

  public void setNavigableField(NavigableField navigableField) {
    this.navigableField = navigableField;
  }

  public ColumnEnum getColumnKeyEnum() {
    return columnKeyEnum;
  }

  public void setColumnKeyEnum(ColumnEnum columnKeyEnum) {
    this.columnKeyEnum = columnKeyEnum;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }

  /**
   * The ColumnEnum type takes precedence, so setType has no visible effect on built-in columns.
   */
  public ColumnType getType() {
    if (columnKeyEnum != null) {
      return columnKeyEnum.getType();
    } else {
      return type;
    }
  }

  public String getCssClassName() {
    return cssClassName;
  }

  public void setCssClassName(String cssClassName) {
    this.cssClassName = cssClassName;
  }

  public void setType(ColumnType type) {
    this.type = type;
  }

  public SortType getSortType() {
    return sortType;
  }

  public void setSortType(SortType sortType) {
    this.sortType = sortType;
  }

  public int getWidth() {
    return width;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public String getFilter() {
    return filter;
  }

  public void setFilter(String filter) {
    this.filter = filter;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
  }

  public boolean isFreezed() {
    return freezed;
  }

  public void setFreezed(boolean freezed) {
    this.freezed = freezed;
  }

  public String getOriginalLabel() {
    return originalLabel;
  }

  public void setOriginalLabel(String originalLabel) {
    this.originalLabel = originalLabel;
  }

  public boolean isNotNavigable() {
    return notNavigable;
  }

  public void setNotNavigable(boolean notNavigable) {
    this.notNavigable = notNavigable;
  }

  public boolean isCreateReadOnly() {
    return createReadOnly;
  }

  public void setCreateReadOnly(boolean createReadOnly) {
    this.createReadOnly = createReadOnly;
  }

  public String getJiraUniqueId() {
    return jiraUniqueId;
  }

  public void setJiraUniqueId(String jiraUniqueId) {
    this.jiraUniqueId = jiraUniqueId;
  }

  public boolean isResizeDisabled() {
    return resizeDisabled;
  }

  public void setResizeDisabled(boolean resizeDisabled) {
    this.resizeDisabled = resizeDisabled;
  }

  @JsonIgnore
  public boolean isPossibleCustomFieldColumn() {
    return columnKeyEnum == null;
  }

  @JsonIgnore
  public boolean isUsername() {
    return isUsername;
  }

  @JsonIgnore
  public void setIsUsername(boolean isUsername) {
    this.isUsername = isUsername;
  }

  /**
   * Hashes the same two fields that equals compares. Columns that differ only in id, position or
   * width therefore collide and are equal.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ((label == null) ? 0 : label.hashCode());
    result = prime * result + ((value == null) ? 0 : value.hashCode());
    return result;
  }

  /**
   * Label and value must both match, with null matching null. Classes are compared exactly, so a
   * subclass instance never equals a plain Column.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    Column other = (Column) obj;
    if (label == null) {
      if (other.label != null)
        return false;
    } else if (!label.equals(other.label))
      return false;
    if (value == null) {
      if (other.value != null)
        return false;
    } else if (!value.equals(other.value))
      return false;
    return true;
  }

}
