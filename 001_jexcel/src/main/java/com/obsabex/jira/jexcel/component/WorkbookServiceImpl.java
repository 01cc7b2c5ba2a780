/*
 * Keeps spreadsheet-like workbooks in Active Objects, where each WorkbookEntity owns ColumnEntity
 * rows and points at a saved issue filter, and rebuilds them as Workbook objects for a given user.
 * Workbook-level fields live on the entity, while colour, position and the open flag are stored
 * per user through the property service and merged in by populateWithProperties after each load.
 * Loading also checks the linked filter and the columns: a column whose custom field is gone is
 * deleted, a changed field name is written back, and the workbook query follows the filter. Column
 * order is kept in the position field, which the column methods rewrite in list order.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.Query;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentService;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentServiceAccessor;
import com.obsabex.jira.jexcel.pojo.Column;
import com.obsabex.jira.jexcel.pojo.ColumnComparator;
import com.obsabex.jira.jexcel.pojo.ColumnEntity;
import com.obsabex.jira.jexcel.pojo.Filter;
import com.obsabex.jira.jexcel.pojo.JExcelProperty;
import com.obsabex.jira.jexcel.pojo.JExcelPropertyKey;
import com.obsabex.jira.jexcel.pojo.JexcelProductVersion;
import com.obsabex.jira.jexcel.pojo.OpenWorkbooks;
import com.obsabex.jira.jexcel.pojo.Workbook;
import com.obsabex.jira.jexcel.pojo.WorkbookData;
import com.obsabex.jira.jexcel.pojo.WorkbookEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkbookServiceImpl implements WorkbookService {

    private final static Logger LOG = LoggerFactory.getLogger(WorkbookServiceImpl.class);

    private final FilterService filterService;
    private final ContentService contentService;
    private final ActiveObjects ao;
    private final PropertyService propertyService;
    private final CustomFieldManager customFieldManager;
    private final FieldManager fieldManager;
    private final ProjectManager projectManager;
    /**
     * Resolved once in the constructor from the accessor, then used only for query validation in
     * setResolutionStatusForWorkbook.
     */
    private final JiraVersionDependentService versionDependentService;

    private static final String UPDATED = "updated";
    private static final String DUEDATE = "duedate";
    private static final String CREATED = "created";
    private static final String RESOLUTION = "resolution";

    /**
     * Column values dropped from a filter's columns when a LITE workbook is created.
     */
    private static final List<String> DEFAULT_REMOVE = new ArrayList<String>() {{
        add(UPDATED);
        add(DUEDATE);
        add(CREATED);
        add(RESOLUTION);
    }};

    /**
     * Keeps a column only when its value is none of the four keys above, so a filter with summary,
     * created and status columns yields summary and status.
     */
    private static final Predicate<Column> LITE_DEFAULT_COLUMN_PREDICATE = new Predicate<Column>() {
        @Override
        public boolean apply(final Column column) {
            return !DEFAULT_REMOVE.contains(column.getValue());
        }
    };

    public WorkbookServiceImpl(FilterService filterService, ActiveObjects ao,
                               ContentService contentService, PropertyService propertyService,
                               CustomFieldManager customFieldManager, FieldManager fieldManager,
                               ProjectManager projectManager, JiraVersionDependentServiceAccessor versionDependentServiceAccessor) {
        this.filterService = filterService;
        this.contentService = contentService;
        this.ao = ao;
        this.propertyService = propertyService;
        this.customFieldManager = customFieldManager;
        this.fieldManager = fieldManager;
        this.projectManager = projectManager;
        this.versionDependentService = versionDependentServiceAccessor.getJiraVersionDependentService();
    }

    /**
     * Uses the given filter id when present and otherwise creates a filter from the data, then
     * writes the workbook and its columns in one transaction.
     */
    @Override
    public Workbook createWorkbook(final ApplicationUser user, final WorkbookData data)
            throws ColumnLayoutStorageException, ColumnLayoutException {

        final Filter filter;
        if (data.getFilterId() != null) {
            filter = filterService.findFilterById(user, data.getFilterId());
        } else {
            filter = filterService.createFilter(user, data);
        }
        // Project names are turned into ids here and stored as one comma-joined string, so names
        // 'A' and 'B' with ids 10 and 20 become "10,20"; no projects gives an empty list.
        final List<Long> projectIds = new ArrayList<Long>();
        if (data.getProjects() != null) {
            for (String projectName : data.getProjects()) {
                Project pr = projectManager.getProjectObjByName(projectName);
                projectIds.add(pr.getId());
            }
        }
        // The workbook row is saved before its columns so each ColumnEntity can point back at it.
        WorkbookEntity wbe = ao.executeInTransaction(new TransactionCallback<WorkbookEntity>() {
            public WorkbookEntity doInTransaction() {
                WorkbookEntity wb = ao.create(WorkbookEntity.class);
                wb.setName(data.getName());
                wb.setOriginalQuery(filter.getQueryString());
                wb.setFilterId(filter.getId());
                wb.setConfigProjects(StringUtils.join(projectIds, ","));
                wb.setShowResolved(data.isShowResolved());
                wb.save();

                //columns are copied from filter
                List<Column> columns = filter.getColumns();
                // LITE workbooks start without the updated, due date, created and resolution
                // columns, through a copy of the filtered view.
                if (data.getJexcelProductVersion().equals(JexcelProductVersion.LITE)) {
                    columns = new ArrayList<Column>(Collections2.filter(columns, LITE_DEFAULT_COLUMN_PREDICATE));
                }
                for (Column column : columns) {
                    ColumnEntity ce = ao.create(ColumnEntity.class);
                    column.populateEntity(ce, customFieldManager);
                    ce.setWidth(column.getWidth());
                    ce.setWorkbookEntity(wb);
                    ce.save();
                }


                return wb;
            }
        });
        Workbook workbook = Workbook.createFromEntity(wbe, true, customFieldManager);
        // Marks the creating user as having seen the hidden-resolved warning for this new
        // workbook.
        propertyService.createOrUpdateUniqueEntityOwnerProperty("resolvedHiddenWarningSeen", "true", user.getKey(), workbook.getPropertyEntityId());
        return workbook;
    }

    /**
     * Writes the workbook fields back only if the entity still exists, but the colour and position
     * properties are written for the user either way.
     */
    @Override
    public void saveWorkbook(final Workbook workbook, ApplicationUser user) {

        ao.executeInTransaction(new TransactionCallback<WorkbookEntity>() {
            public WorkbookEntity doInTransaction() {
                WorkbookEntity workbookEntity = ao.get(WorkbookEntity.class, workbook.getId());
                if (workbookEntity != null) {
                    workbookEntity.setName(workbook.getName());
                    workbookEntity.setOriginalQuery(workbook.getOriginalQuery());
                    workbookEntity.setFilterId(workbook.getFilterId());
                    // Config projects are joined with commas, the same format createWorkbook
                    // stores.
                    workbookEntity.setConfigProjects(StringUtils.join(workbook.getConfigProjects(), ","));
                    workbookEntity.setShowResolved(workbook.isShowResolved());
                    workbookEntity.save();
                }
                return null;
            }
        });
        propertyService.createOrUpdateUniqueEntityOwnerProperty(JExcelPropertyKey.WORKBOOK_COLOR.toString(),
                workbook.getColor(), user.getKey(), workbook.getPropertyEntityId());
        // Position is saved as a per-user property here, not on the entity; populateWithProperties
        // parses it back with Integer.parseInt.
        propertyService.createOrUpdateUniqueEntityOwnerProperty(JExcelPropertyKey.WORKBOOK_POSITION.toString(),
                String.valueOf(workbook.getPosition()), user.getKey(), workbook.getPropertyEntityId());
    }

    /**
     * Creates a new entity copied from the given workbook, with its position and all its columns;
     * no per-user properties are written here.
     */
    @Override
    public Workbook saveWorkbookAs(final ApplicationUser user, final Workbook workbook, boolean cloneFilter)
            throws ColumnLayoutStorageException, ColumnLayoutException {
        // With cloneFilter the workbook gets a new filter made from its stored query under the
        // workbook's name, and the passed workbook's filter id is changed before it is copied.
        if (cloneFilter) {
            WorkbookData data = new WorkbookData();
            data.setName(workbook.getName());
            Filter filter = filterService.createFilterFromQuery(user, data, workbook.getOriginalQuery());
            workbook.setFilterId(filter.getId());
        }
        WorkbookEntity wbe = ao.executeInTransaction(new TransactionCallback<WorkbookEntity>() {
            public WorkbookEntity doInTransaction() {
                WorkbookEntity workbookEntity = ao.create(WorkbookEntity.class);
                workbookEntity.setName(workbook.getName());
                workbookEntity.setOriginalQuery(workbook.getOriginalQuery());
                workbookEntity.setFilterId(workbook.getFilterId());
                workbookEntity.setConfigProjects(StringUtils.join(workbook.getConfigProjects(), ","));
                workbookEntity.setPosition(workbook.getPosition());
                workbookEntity.setShowResolved(workbook.isShowResolved());
                workbookEntity.save();
                for (Column column : workbook.getColumns()) {
                    ColumnEntity ce = ao.create(ColumnEntity.class);
                    column.populateEntity(ce, customFieldManager);
                    ce.setWidth(column.getWidth());
                    ce.setWorkbookEntity(workbookEntity);
                    ce.save();
                }
                return workbookEntity;
            }
        });
        return Workbook.createFromEntity(wbe, true, customFieldManager);
    }

    /**
     * Loads every WorkbookEntity, not only the user's, maps each to a Workbook inside one
     * transaction, then adds content and user properties outside it.
     */
    @Override
    public List<Workbook> findWorkbooks(final ApplicationUser user, final boolean withContent) throws ColumnLayoutStorageException, ColumnLayoutException {
        final List<Workbook> workbooks = new ArrayList<Workbook>();
        ao.executeInTransaction(new TransactionCallback<WorkbookEntity>() {
            @Override
            public WorkbookEntity doInTransaction() {
                WorkbookEntity[] wbes = ao.find(WorkbookEntity.class);
                for (WorkbookEntity wb : wbes) {
                    workbooks.add(Workbook.createFromEntity(wb, withContent, customFieldManager));
                }
                return null;
            }
        });

        // Table rows are only built when content is requested; the columns are sorted after the
        // rows are made.
        if (withContent) {
            for (Workbook wb : workbooks) {
                wb.setRows(contentService.createTableContent(user, wb, null));
                Collections.sort(wb.getColumns(), new ColumnComparator());
            }
        }
        // Properties are applied before the sort because the position that WorkbookComparator
        // reads comes from them.
        for (Workbook wb : workbooks) {
            populateWithProperties(wb, user);
        }
        Collections.sort(workbooks, new WorkbookComparator());
        return workbooks;
    }

    /**
     * Reports whether an entity with this id can be fetched.
     */
    @Override
    public boolean isWorkbookExist(final int id) {
        WorkbookEntity wb = ao.executeInTransaction(new TransactionCallback<WorkbookEntity>() {
            public WorkbookEntity doInTransaction() {
                return ao.get(WorkbookEntity.class, id);
            }
        });
        if (wb != null) {
            return true;
        }
        return false;
    }

    /**
     * maintain runs before the rows are built, so the content comes from the synced filter query
     * and the workbook is marked open for the user.
     */
    @Override
    public Workbook findWorkbookWithData(ApplicationUser user, int id) throws ColumnLayoutStorageException, ColumnLayoutException {
        Workbook wb = findWorkbookWithoutData(user, id);
        if (wb != null) {
            this.maintain(user, wb);
            wb.setRows(contentService.createTableContent(user, wb, null));
        }
        return wb;
    }

    /**
     * Sorts the columns before checkColumns because saveColumns, which it may call, renumbers
     * positions in list order.
     */
    @Override
    public Workbook findWorkbookWithoutData(ApplicationUser user, final int id) throws ColumnLayoutStorageException, ColumnLayoutException {

        Workbook wb = Workbook.createFromEntity(ao.executeInTransaction(new TransactionCallback<WorkbookEntity>() {
            public WorkbookEntity doInTransaction() {
                return ao.get(WorkbookEntity.class, id);
            }
        }), true, customFieldManager);
        if (wb != null) {

            Collections.sort(wb.getColumns(), new ColumnComparator());
            checkColumns(user, wb);
            populateWithProperties(wb, user);
        }
        return wb;
    }

    /**
     * Records the workbook as open for the user, then makes the workbook match its filter, saving
     * it when anything changes.
     */
    @Override
    public void maintain(ApplicationUser user, Workbook wb) throws ColumnLayoutStorageException, ColumnLayoutException {
        propertyService.createProperty(JExcelPropertyKey.OPEN_WORKBOOK.toString(),
                String.valueOf(true), user.getKey(), wb.getPropertyEntityId());
        Filter filter = filterService.findFilterById(user, wb.getFilterId());
        if (filter != null) {
            wb.setFilterName(filter.getName());
            // Syncs when the filter query differs from the stored one, or when the filter has no
            // query but the workbook still has one; for example filter "project = X" against
            // stored "project = Y" copies "project = X" and saves.
            if (filter.getQueryString() != null && !filter.getQueryString().equals(wb.getOriginalQuery()) ||
                    (filter.getQueryString() == null && wb.getOriginalQuery() != null)) {
                wb.setOriginalQuery(filter.getQueryString());
                saveWorkbook(wb, user);
            }
        } else {
            // When the filter can no longer be found, a new one is made from the workbook's stored
            // query and the workbook is saved with the new id.
            WorkbookData data = new WorkbookData();
            data.setName(wb.getName());
            Filter newFilter = filterService.createFilterFromQuery(user, data, wb.getOriginalQuery());
            wb.setFilterId(newFilter.getId());
            saveWorkbook(wb, user);
        }
    }

    /**
     * Takes the first entity whose NAME equals the given name exactly; when names repeat, which
     * one comes back depends on the query order.
     */
    @Override
    public Workbook findWorkbookByName(ApplicationUser user, final String name) throws ColumnLayoutStorageException, ColumnLayoutException {
        Workbook wb = Workbook.createFromEntity(ao.executeInTransaction(new TransactionCallback<WorkbookEntity>() {
            public WorkbookEntity doInTransaction() {
                WorkbookEntity[] wbs = ao.find(WorkbookEntity.class, "NAME = ?", name);
                if (wbs != null && wbs.length > 0) {
                    return wbs[0];
                }
                return null;
            }
        }), true, customFieldManager);
        if (wb != null) {
            Collections.sort(wb.getColumns(), new ColumnComparator());
            // Unlike findWorkbookWithoutData, properties are applied before checkColumns; both
            // orders sort the columns first.
            populateWithProperties(wb, user);
            checkColumns(user, wb);
        }

        return wb;
    }

    /**
     * Builds the open set from every workbook loaded without content, keeping those whose per-user
     * open flag is true, sorted by position.
     */
    @Override
    public OpenWorkbooks loadOpenWorkbooks(ApplicationUser user, Integer forceOpenId) throws ColumnLayoutStorageException, ColumnLayoutException {
        OpenWorkbooks openWorkbooks = new OpenWorkbooks();
        final List<Workbook> workbooks = openWorkbooks.getOpenWorkbooks();

        JExcelProperty lastOpenedWB = propertyService.getUniqueOwnerPropertyByKey(
                JExcelPropertyKey.LAST_OPENED_WORKBOOK.toString(), user.getKey());
        if (lastOpenedWB != null) {
            // The stored last-opened value must be a decimal integer string, since it is parsed
            // with Integer.parseInt.
            openWorkbooks.setLastOpenedWB(Integer.parseInt(lastOpenedWB.getPropertyValue()));
        }

        for (Workbook wb : findWorkbooks(user, false)) {
            if (wb.isOpen()) {
                workbooks.add(wb);
            }
        }

        Collections.sort(workbooks, new WorkbookComparator());

        // A forced id is handled after the sort, so a workbook added by it goes at the end of the
        // list.
        if (forceOpenId != null) {
            forceOpenWorkbook(user, forceOpenId, openWorkbooks);
        }
        return openWorkbooks;
    }

    /**
     * Makes the forced workbook the last opened one, both in the result and in the user's stored
     * property, and appends it when it is not already open; an id that finds nothing changes
     * nothing.
     */
    private void forceOpenWorkbook(ApplicationUser user, Integer forceOpenId, OpenWorkbooks openWorkbooks)
            throws ColumnLayoutStorageException, ColumnLayoutException {
        Workbook forceOpenWorkbook = findWorkbookWithoutData(user, forceOpenId);
        if (forceOpenWorkbook != null) {
            openWorkbooks.setLastOpenedWB(forceOpenId);
            propertyService.createOrUpdateUniqueOwnerProperty(JExcelPropertyKey.LAST_OPENED_WORKBOOK.toString(),
                    String.valueOf(forceOpenWorkbook.getId()), user.getKey(), forceOpenWorkbook.getPropertyEntityId());
            if (!isWorkbookExistInList(openWorkbooks.getOpenWorkbooks(), forceOpenWorkbook)) {
                openWorkbooks.getOpenWorkbooks().add(forceOpenWorkbook);
            }
        }
    }

    /**
     * Matches by id so the forced workbook is not listed twice.
     */
    private boolean isWorkbookExistInList(List<Workbook> workbooks, Workbook workbook) {
        for (Workbook wb : workbooks) {
            if (wb.getId() == workbook.getId()) {
                return true;
            }
        }
        return false;
    }


    /**
     * Deletes every workbook and its columns in one transaction, whatever the user; columns go
     * first so none is left pointing at a removed workbook.
     */
    @Override
    public void deleteWorkbooks(ApplicationUser user) {
        ao.executeInTransaction(new TransactionCallback<WorkbookEntity>() {
            public WorkbookEntity doInTransaction() {
                WorkbookEntity[] wbs = ao.find(WorkbookEntity.class);
                for (WorkbookEntity wb : wbs) {
                    ao.delete(wb.getColumns());
                }
                ao.delete(wbs);
                return null;
            }
        });
    }

    /**
     * An unknown id makes the callback throw IllegalArgumentException from inside the transaction.
     */
    @Override
    public void deleteWorkbook(ApplicationUser user, final int id) {
        ao.executeInTransaction(new TransactionCallback<WorkbookEntity>() {
            public WorkbookEntity doInTransaction() {
                WorkbookEntity entity = ao.get(WorkbookEntity.class, id);
                if (entity != null) {
                    ao.delete(entity.getColumns());
                    ao.delete(entity);
                    return null;
                } else {
                    throw new IllegalArgumentException("No workbook found with id: " + id);
                }
            }
        });
    }

    /**
     * Makes the workbook's columns match newColumns in that order, reusing existing columns and
     * creating the rest from the allColumns prototypes; restoreDefaults drops every existing
     * column first.
     */
    @Override
    public void addOrRemoveColumns(ApplicationUser user, final List<String> newColumns, final List<Column> allColumns,
                                   int workbookId, final boolean restoreDefaults, final JexcelProductVersion productVersion)
            throws ColumnLayoutStorageException, ColumnLayoutException {

        final Workbook wb = findWorkbookWithoutData(user, workbookId);
        //removed columns are deleted first, the remaining ones are repositioned or created afterwards
        ao.executeInTransaction(new TransactionCallback<ColumnEntity>() {
            public ColumnEntity doInTransaction() {
                for (Column column : wb.getColumns()) {
                    // With restoreDefaults every column is deleted; otherwise only those whose
                    // value is missing from newColumns.
                    if (restoreDefaults || !newColumns.contains(column.getValue())) {
                        ColumnEntity ce = ao.get(ColumnEntity.class, column.getId());
                        if (ce != null) {
                            ao.delete(ce);
                        }
                    }
                }

                return null;
            }
        });

        // Clearing the in-memory list on restore makes every key go through the prototype path
        // below, so all columns are made fresh.
        if (restoreDefaults) {
            wb.getColumns().clear();
        }
        ao.executeInTransaction(new TransactionCallback<ColumnEntity>() {
            public ColumnEntity doInTransaction() {
                WorkbookEntity wbe = ao.get(WorkbookEntity.class, wb.getId());
                // Positions are 1-based and follow newColumns: for [summary, status] summary gets
                // 1 and status 2. A key that matches nothing still uses up a number.
                int position = 0;
                columnKeyLoop:
                for (String columnKey : newColumns) {
                    position++;
                    for (Column column : wb.getColumns()) {
                        if (column.getValue().equals(columnKey)) {
                            ColumnEntity ce = ao.get(ColumnEntity.class, column.getId());
                            // A column whose stored position is negative keeps it; only
                            // non-negative positions are renumbered.
                            if (ce.getPosition() >= 0) {
                                ce.setPosition(position);
                            }
                            ce.save();
                            // A key found among the existing columns is not created again.
                            continue columnKeyLoop;
                        }
                    }
                    Column prototype = null;
                    for (Column proto : allColumns) {
                        if (proto.getValue().equals(columnKey)) {
                            prototype = proto;
                            break;
                        }
                    }
                    if (prototype != null) {
                        ColumnEntity ce = ao.create(ColumnEntity.class);
                        // The prototype object itself is changed to hold the new position before
                        // it fills the entity, so callers see that change in allColumns.
                        if (prototype.getPosition() >= 0) {
                            prototype.setPosition(position);
                        }
                        prototype.populateEntity(ce, customFieldManager);
                        ce.setWorkbookEntity(wbe);
                        ce.save();
                    }
                }
                return null;
            }
        });
    }

    /**
     * Writes each column to its entity and renumbers positions from 0 in list order, counting only
     * columns whose entity still exists: for three columns with the middle one gone, the others
     * get 0 and 1.
     */
    @Override
    public void saveColumns(ApplicationUser user, final List<Column> newColumns) {
        ao.executeInTransaction(new TransactionCallback<ColumnEntity>() {
            public ColumnEntity doInTransaction() {

                int position = 0;
                for (Column column : newColumns) {
                    ColumnEntity ce = ao.get(ColumnEntity.class, column.getId());
                    if (ce != null) {
                        column.setPosition(position);
                        column.populateEntity(ce, customFieldManager);
                        ce.save();
                        position++;
                    }
                }
                return null;
            }
        });

    }

    /**
     * Removes one column entity by id in its own transaction; a missing entity is ignored.
     */
    public void deleteColumn(final Column column) {
        ao.executeInTransaction(new TransactionCallback<ColumnEntity>() {
            public ColumnEntity doInTransaction() {

                ColumnEntity ce = ao.get(ColumnEntity.class, column.getId());
                if (ce != null) {
                    ao.delete(ce);
                }
                return null;
            }
        });

    }


    /**
     * Copies the user's colour, position and open flag onto the workbook; a missing property
     * leaves the workbook's current value as it is.
     */
    private void populateWithProperties(Workbook workbook, ApplicationUser user) {
        String workbookPropEntityId = workbook.getPropertyEntityId();
        JExcelProperty colorProp = propertyService.getPropertyForEntityAndOwner(JExcelPropertyKey.WORKBOOK_COLOR.toString(),
                user.getKey(), workbookPropEntityId);
        if (colorProp != null) {
            workbook.setColor(colorProp.getPropertyValue());
        }
        JExcelProperty positionProp = propertyService.getPropertyForEntityAndOwner(JExcelPropertyKey.WORKBOOK_POSITION.toString(),
                user.getKey(), workbookPropEntityId);
        if (positionProp != null) {
            workbook.setPosition(Integer.parseInt(positionProp.getPropertyValue()));
        }
        JExcelProperty openProp = propertyService.getPropertyForEntityAndOwner(JExcelPropertyKey.OPEN_WORKBOOK.toString(),
                user.getKey(), workbookPropEntityId);
        if (openProp != null) {
            workbook.setOpen(Boolean.valueOf(openProp.getPropertyValue()));
        }

    }

    /**
     * Swaps the Σ character for the word sumchar; null gives an empty string. unescapeLabel
     * reverses this.
     */
    public static String escapeLabel(String label) {
        if (label == null) {
            return "";
        }
        return label.replaceAll("Σ", "sumchar");
    }

    public static String unescapeLabel(String label) {
        if (label == null) {
            return "";
        }
        return label.replaceAll("sumchar", "Σ");
    }

    //---------------------------------------------INNER CLASS----------------------------------------------------------

    public class WorkbookComparator implements Comparator<Workbook> {
        /**
         * Orders workbooks by ascending position; equal positions return 0, so the stable
         * Collections.sort keeps their load order.
         */
        @Override
        public int compare(Workbook o1, Workbook o2) {
            if (o1.getPosition() < o2.getPosition()) {
                return -1;
            }
            if (o1.getPosition() > o2.getPosition()) {
                return 1;
            }
            return 0;
        }
    }

    public static class WorkbookNameComparator implements Comparator<Workbook> {
        @Override
        public int compare(Workbook o1, Workbook o2) {
            // Compares names after lower-casing both, so "Beta" sorts before "alpha" is false and
            // "alpha" comes first; a null name would throw.
            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        }
    }

    /**
     * Checks each column against the current fields, removing dead custom-field columns and
     * following field renames, and saves the columns only when a label changed.
     */
    public void checkColumns(ApplicationUser user, Workbook wb) {
        boolean saveNeeded = false;
        Iterator<Column> columnIterator = wb.getColumns().iterator();
        while (columnIterator.hasNext()) {
            Column column = columnIterator.next();
            //columns referring to custom fields that no longer exist are removed
            if (column.getColumnKeyEnum() == null && !customFieldManager.exists(column.getValue())) {
                deleteColumn(column);
                columnIterator.remove();
                continue;
            }
            if (column.isNotNavigable()) {
                continue;
            }

            // Non-navigable columns are skipped above, since only navigable fields are looked up
            // here.
            NavigableField field = fieldManager.getNavigableField(column.getValue());
            if (!field.getName().equals(column.getOriginalLabel())) {
                // The visible label follows the new field name only if the user never renamed it,
                // that is, while it still equals the old original label; a custom label is kept.
                if (column.getOriginalLabel().equals(column.getLabel())) {
                    column.setLabel(field.getName());
                }
                column.setOriginalLabel(field.getName());
                saveNeeded = true;
            }
        }
        if (saveNeeded) {
            // saveColumns also renumbers positions in the current list order, which is why callers
            // sort the columns before this.
            saveColumns(user, wb.getColumns());
        }
    }

    @Override
    public void mergeColumns(List<Column> originalColumns, List<Column> wbColumns) {
        for (Column column : originalColumns) {
            for (Column wbColumn : wbColumns) {
                if (column.getValue().equals(wbColumn.getValue())) {
                    if (!column.getLabel().equals(wbColumn.getLabel())) {
                        column.setLabel(wbColumn.getLabel());
                    }
                }
            }
        }
    }

    /**
     * Builds the workbook query with its boolean flag set to true and validates it; on any error,
     * resolved issues are forced to show, the toggle is disabled and the workbook is saved.
     */
    @Override
    public void setResolutionStatusForWorkbook(ApplicationUser user, Workbook workbook) {
        Query query = contentService.createQuery(user, workbook, true);
        MessageSet ms = this.versionDependentService.validateQuery(user, query);
        if (ms.hasAnyErrors()) {
            workbook.setShowResolved(true);
            workbook.setShowResolvedDisabled(true);
            saveWorkbook(workbook, user);
        }
    }

}
