/*
 * Turns Jira navigable fields and column layouts into Column objects for workbooks, and maps the
 * named cells of a pasted row onto those columns. mapColumnNames tries the workbook's own columns
 * first and the full column list second through isMappingColumnSuccessful. That method matches by
 * label or original label, ignoring case, and records warnings for read-only or full-name columns.
 * Names that match nothing get errors. The list builders combine fields from the version-dependent
 * service, the field manager and ColumnConstant, and turn each field into a Column through
 * createColumn(NavigableField, int, boolean).
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.exception.ValidationException;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentService;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentServiceAccessor;
import com.obsabex.jira.jexcel.pojo.Cell;
import com.obsabex.jira.jexcel.pojo.Column;
import com.obsabex.jira.jexcel.pojo.ColumnConstant;
import com.obsabex.jira.jexcel.pojo.ColumnEnum;
import com.obsabex.jira.jexcel.pojo.Filter;
import com.obsabex.jira.jexcel.pojo.JexcelProductVersion;
import com.obsabex.jira.jexcel.pojo.PluginConstants;
import com.obsabex.jira.jexcel.pojo.Row;
import com.obsabex.jira.jexcel.pojo.RowValidationWrapper;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ColumnServiceImpl implements ColumnService
{
  private final FieldManager fieldManager;
  private final JiraVersionDependentService versionDependentService;
  private final CustomFieldManager customFieldManager;
  private final ColumnConstant columnConstant;

  public ColumnServiceImpl(FieldManager fieldManager, JiraVersionDependentServiceAccessor versionDependentServiceAccessor, CustomFieldManager customFieldManager, ColumnConstant columnConstant)
  {
    this.fieldManager = fieldManager;
    // The version-dependent service is fetched once here and reused for every layout and field
    // lookup below.
    this.versionDependentService = versionDependentServiceAccessor.getJiraVersionDependentService();
    this.customFieldManager = customFieldManager;
    this.columnConstant = columnConstant;

  }

  /**
   * Marks a clipboard header as the full-name variant of a column; such headers are recognised in
   * isUsernameColumn and ignored with a warning.
   */
  private static final String FULL_NAME_SUFFIX = " (Full name)";

  private static final String UPDATED = "updated";
  private static final String DUEDATE = "duedate";
  private static final String CREATED = "created";
  private static final String RESOLUTION = "resolution";
  /**
   * Field ids taken out of the default column names for the LITE product version.
   */
  private static final List<String> DEFAULT_REMOVE = new ArrayList<String>()
  {{
      add(UPDATED);
      add(DUEDATE);
      add(CREATED);
      add(RESOLUTION);
  }};


  public RowValidationWrapper mapColumnNames(final int counter, final Row row, final Workbook workbook,
    final List<Column> allColumns, final boolean create)
  {
    RowValidationWrapper response = new RowValidationWrapper();
    for (String name : row.getCells().keySet())
    {
      Cell cell = row.getCells().get(name);
      cell.setClipboardName(name);
      // The workbook's columns win over the full list: a name found in both is handled by the
      // workbook's column, and the second list is searched only when the first has no match.
      if (isMappingColumnSuccessful(workbook.getColumns(), name, response, create, cell) ||
          isMappingColumnSuccessful(allColumns, name, response, create, cell))
      {
        continue;
      }
      // Reached only when neither list matched, so each clipboard name ends up with exactly one of
      // a mapped cell, a warning or an error.
      response.getErrors().getCellErrors().put(name, "No column found for key: " + name);
    }
    return response;
  }

  public boolean isMappingColumnSuccessful(List<Column> columns, String clipboardName, RowValidationWrapper response, boolean create,
      Cell cell)
  {
      for (Column column : columns)
      {
        // The first column in list order whose label or original label equals the name, ignoring
        // case, decides the outcome; later columns are not examined.
        if (clipboardName.equalsIgnoreCase(column.getLabel()) ||
            clipboardName.equalsIgnoreCase(column.getOriginalLabel()))
        {
          // Linked-issue columns are mapped whatever their read-only flags say.
          if (column.getJiraUniqueId() != null && column.getJiraUniqueId().equals(ColumnEnum.LINKED_ISSUES.getKey()))
          {
            response.getCells().put(column.getValue(), cell);
          }
          else if ((create && column.isCreateReadOnly()) ||
              (!create && column.isReadOnly()))
          {
            // generate cellWarning for read-only columns
            response.getErrors().getCellWarnings().put(clipboardName, "Column was ignored: " + clipboardName);
          }
          else
          {
            // The cell is stored under the column's value, not under the clipboard name.
            response.getCells().put(column.getValue(), cell);
          }
          return true;
        }
        // Runs inside the same loop, so whichever comes first in the list wins: a column labelled
        // exactly like the header, or a column whose label plus the full-name suffix equals it.
        if (isUsernameColumn(column, clipboardName))
        {
          response.getErrors().getCellWarnings().put(clipboardName, "Column was ignored: " + clipboardName);
          return true;
        }
      }
      return false;
  }

  @Override
  public Column getColumnByEnum(ColumnEnum columnEnum)
  {
    // Always a full, non-skeleton column at position 0.
    return createColumn(fieldManager.getNavigableField(columnEnum.getId()), 0, false);
  }

  public List<Column> getAllColumns(final ApplicationUser user, final boolean skeletonOnly)
    throws ColumnLayoutStorageException, FieldException
  {
    return getAllColumns(user, skeletonOnly, false);
  }

  @Override
  public List<Column> getAllColumns(ApplicationUser user, boolean skeletonOnly, boolean forImportClipboard) throws ColumnLayoutStorageException, FieldException
  {
    List<Column> columns = new ArrayList<>();
    // Every field gets position 0 here; the static columns from ColumnConstant are appended
    // unchanged after the fields.
    for (NavigableField field : versionDependentService.getAvailableNavigableFields(user))
    {
      columns.add(createColumn(field, 0, skeletonOnly));
    }
    columns.addAll(columnConstant.getStaticColumns());
    // Only this variant adds the user-name columns and the virtual id column; the two-argument
    // overload passes false.
    if(forImportClipboard) {
      columns.addAll(columnConstant.getUserNameColumns());
      columns.add(columnConstant.getVirtualId());
    }
    return columns;
  }

  @Override
  public List<Column> getDefaultColumns(final ApplicationUser user, final boolean skeletonOnly)
      throws ColumnLayoutStorageException, FieldException, ColumnLayoutException
  {
    List<Column> columns = new ArrayList<>();
    Set<String> fieldsAdded = new HashSet<>();
    int position = 0;
    // Layout columns take positions 0, 1, 2 and so on in layout order, and their heading keys are
    // recorded so the loop below does not add them again.
    for (ColumnLayoutItem item : versionDependentService.getDefaultColumnLayout(user))
    {
      NavigableField field = item.getNavigableField();
      columns.add(createColumn(field, position, skeletonOnly));
      fieldsAdded.add(field.getColumnHeadingKey());
      position++;
    }
    try {
      for (NavigableField field : fieldManager.getAllAvailableNavigableFields())
      {
        // Ever-present fields missing from the layout are appended after it and continue the
        // numbering; for example, after a five-item layout the first one added gets position 5.
        // They are built in full even when skeletonOnly is true.
        if(columnConstant.getEverPresentColumns().contains(field.getColumnHeadingKey()) &&
            !fieldsAdded.contains(field.getColumnHeadingKey()))
        {
          columns.add(createColumn(field, position, false));
          fieldsAdded.add(field.getColumnHeadingKey());
          position++;
        }
      }
    } catch (FieldException e) {
      // A FieldException from the field manager is rethrown as a ValidationException carrying the
      // original message.
      throw new ValidationException("An exception occured: " + e.getMessage());
    }
    // Static columns come last and keep whatever positions ColumnConstant gave them.
    columns.addAll(columnConstant.getStaticColumns());
    return columns;
  }

  public List<String> getDefaultColumnNames(final ApplicationUser user, final JexcelProductVersion productVersion)
      throws ColumnLayoutException, ColumnLayoutStorageException
  {
    List<String> defaults = new ArrayList<>();
    for (ColumnLayoutItem item : versionDependentService.getDefaultColumnLayout(user)) {
      // Names here are field ids, whereas getDefaultColumns deduplicates by column heading key.
      defaults.add(item.getNavigableField().getId());
    }
    try {
      for (NavigableField field : fieldManager.getAllAvailableNavigableFields())
      {
        // The ever-present test uses the heading key, while the duplicate test compares field ids
        // against the list built above.
        if(columnConstant.getEverPresentColumns().contains(field.getColumnHeadingKey()) &&
            !defaults.contains(field.getId()))
        {
          defaults.add(field.getId());
        }
      }
    } catch (FieldException e) {
      throw new ValidationException("An exception occured: " + e.getMessage());
    }
    for (Column staticColumn : columnConstant.getStaticColumns()){
      // Static columns contribute their value strings after all field ids.
      defaults.add(staticColumn.getValue());
    }
    // For LITE, removeAll deletes every occurrence of updated, duedate, created and resolution,
    // whether it came from the layout, the ever-present fields or the static columns.
    if (productVersion.equals(JexcelProductVersion.LITE))
    {
      defaults.removeAll(DEFAULT_REMOVE);
    }
    return defaults;
  }

  public Column createColumn(ColumnLayoutItem item, Filter filter)
  {
    // The name is compared exactly and case-sensitively. On a match, the parent, flag, attachment
    // and comment columns are appended to the filter's column list on every call, before the
    // Summary column itself is returned.
    if ("Summary".equals(item.getNavigableField().getName()))
    {
      filter.getColumns().add(columnConstant.getParentColumn());
      filter.getColumns().add(columnConstant.getFlagColumn());
      filter.getColumns().add(columnConstant.getAttachmentColumn());
      filter.getColumns().add(columnConstant.getCommentColumn());
    }
    // Unlike the other builders, this one keeps the layout item's own position.
    return createColumn(item.getNavigableField(), item.getPosition(), false);
  }

  public Column createColumn(NavigableField field, int position, boolean skeletonOnly)
  {
    Column column = new Column();
    // Identity, labels and value are filled in even for skeletons; everything inside the block
    // below is set only when skeletonOnly is false.
    column.setJiraUniqueId(field.getColumnHeadingKey());
    column.setLabel(field.getName());
    column.setOriginalLabel(field.getName());
    column.setValue(field.getId());
    if (!skeletonOnly)
    {
      // The enum is looked up from the field's heading key before a custom field replaces
      // jiraUniqueId, so width and type stay unset when no enum matches that key.
      column.setColumnKeyEnum(ColumnEnum.getByKey(field.getColumnHeadingKey()));
      if (column.getColumnKeyEnum() != null)
      {
        column.setWidth(column.getColumnKeyEnum().getDefaultWidth());
        column.setType(column.getColumnKeyEnum().getType());
      }
      column.setPosition(position);
      column.setNavigableField(field);
      // strictly for custom field types.
      CustomField cf = customFieldManager.getCustomFieldObject(column.getValue());
      // For a custom field, the unique id becomes its custom-field type key, so the read-only,
      // create-read-only and resize lookups below go by field type rather than by the individual
      // field.
      if (cf != null){
        column.setJiraUniqueId(cf.getCustomFieldType().getKey());
      }
      column.setReadOnly(PluginConstants.READ_ONLY_FIELDS.contains(column.getJiraUniqueId()));
      column.setCreateReadOnly(PluginConstants.CREATE_READ_ONLY_FIELDS.contains(column.getJiraUniqueId()));
      column.setResizeDisabled(PluginConstants.NOT_RESIZABLE_FIELDS.contains(column.getJiraUniqueId()));
    }
    return column;
  }

  /**
   * Verifies if the clipboard name is the column's label followed by " (Full name)"
   * @param column
   * @param clipboardName
   */
  private boolean isUsernameColumn(Column column, String clipboardName)
  {
    // Example: "Assignee (Full name)" becomes "Assignee", which matches a column labelled
    // "assignee" because case is ignored; replace strips the suffix wherever it occurs in the
    // name.
    if (clipboardName.contains(FULL_NAME_SUFFIX))
    {
      String shortName = clipboardName.replace(FULL_NAME_SUFFIX,"");
      if (shortName.equalsIgnoreCase(column.getLabel()) || shortName.equalsIgnoreCase(column.getOriginalLabel()))
      {
        return true;
      }
    }
    return false;
  }
}
