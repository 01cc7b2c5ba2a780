/*
 * Builds grid rows for a workbook from Jira issues. It runs the workbook's saved JQL with extra
 * clauses, turns each issue into a Row of Cells keyed by column, and renders each cell's HTML.
 * createTableContent hands rows to a private thread pool through CreateRowCallable, which calls
 * createRowFromIssue with singleIssue false so columns in MAIN_THREAD_COLUMNS are skipped; once
 * all futures finish, those columns are filled on the calling thread. Each cell goes through
 * createCell, which asks IssueValueService for values and then populateCellHtml for markup.
 * Rendered HTML is kept in a cache that outlives a single call.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlOrderByBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.obsabex.jira.jexcel.exception.ValidationException;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentService;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentServiceAccessor;
import com.obsabex.jira.jexcel.pojo.Cell;
import com.obsabex.jira.jexcel.pojo.Column;
import com.obsabex.jira.jexcel.pojo.HtmlValueHolder;
import com.obsabex.jira.jexcel.pojo.PluginConstants;
import com.obsabex.jira.jexcel.pojo.Row;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentServiceImpl implements ContentService {
    private static final Logger LOG = LoggerFactory.getLogger(ContentServiceImpl.class);
    private static final String USERNAME = "username";
    public static Map<Long, Workbook> workbookContainer = new ConcurrentHashMap<Long, Workbook>();


    private final IssueValueService issueValueService;
    private final FieldManager fieldManager;
    private final JiraVersionDependentService versionDependentService;
    private final CellHtmlGenerator cellHtmlGenerator;
    private final CustomFieldManager customFieldManager;
    private final Cache<String, String> htmlCache;

    public ContentServiceImpl(final IssueValueService issueValueService, final FieldManager fieldManager, final JiraVersionDependentServiceAccessor versionDependentServiceAccessor, CellHtmlGenerator cellHtmlGenerator, CustomFieldManager customFieldManager, CacheManager cacheManager) {
        this.issueValueService = issueValueService;
        this.fieldManager = fieldManager;
        this.versionDependentService = versionDependentServiceAccessor.getJiraVersionDependentService();
        this.cellHtmlGenerator = cellHtmlGenerator;
        this.customFieldManager = customFieldManager;
        // The cache is named after this class plus ".cache", and its entries expire 30 minutes
        // after their last access.
        htmlCache = cacheManager.getCache(ContentServiceImpl.class.getName() + ".cache", null, new CacheSettingsBuilder().expireAfterAccess(30L, TimeUnit.MINUTES).build());
    }

    @Override
    public List<Issue> findIssuesForWorkbook(final ApplicationUser user, final Workbook workbook) {
        // An unlimited pager returns every match in one page; a SearchException is logged and
        // becomes an empty list rather than an error.
        PagerFilter pagerFilter = PagerFilter.getUnlimitedFilter();
        SearchResults searchResults = null;
        try {
            searchResults = versionDependentService.search(user, createQuery(user, workbook, false), pagerFilter);
        } catch (SearchException e) {
            LOG.error("An error occured: ", e);
        }
        if (searchResults == null) {
            return Collections.emptyList();
        }
        return searchResults.getIssues();
    }

    @Override
    public Query createQuery(final ApplicationUser user, final Workbook workbook, boolean withResolutionCheck) {
        // The stored JQL is parsed, then its WHERE clause and ORDER BY go into separate builders
        // so new clauses can be ANDed on while the original sort is kept.
        Query query = versionDependentService.parseQuery(user, workbook.getOriginalQuery());

        JqlClauseBuilder baseClauseBuilder = JqlQueryBuilder.newClauseBuilder(query);
        JqlOrderByBuilder baseOrderByBuilder = JqlQueryBuilder.newOrderByBuilder(query);

        // Issues with an empty created date are excluded in every case.
        baseClauseBuilder.and().addClause(versionDependentService.parseQuery(user, "created is not empty").getWhereClause());
        // The unresolved-only clause is added when the workbook hides resolved issues or the
        // caller forces it; e.g. showResolved true with withResolutionCheck false adds nothing.
        if (!workbook.isShowResolved() || withResolutionCheck) {
            baseClauseBuilder.and().addClause(versionDependentService.parseQuery(user, "resolution is EMPTY").getWhereClause());
        }

        return new QueryImpl(baseClauseBuilder.buildClause(), baseOrderByBuilder.buildOrderBy(), null);
    }

    @Override
    public List<Row> createTableContent(final ApplicationUser user, final Workbook workbook, List<Issue> issues)
            throws ColumnLayoutStorageException, ColumnLayoutException {
        // A limit of 0 does not cut the loop short, because the countdown in the other overload
        // starts at -1 and keeps going down.
        return createTableContent(user, workbook, issues, 0);
    }

    @Override
    public List<Row> createTableContent(final ApplicationUser user, final Workbook workbook, List<Issue> issues, int limit)
            throws ColumnLayoutStorageException, ColumnLayoutException {

        // A fresh pool per call, released in the finally block below.
        final ExecutorService executor = Executors.newCachedThreadPool();
        // A null list means the workbook's own search is used; createRowsByKeys instead passes a
        // list that may hold nulls.
        if (issues == null) {
            issues = findIssuesForWorkbook(user, workbook);
        }
        List<Row> rows = new ArrayList<Row>();
        final List<Future<Row>> futures = new ArrayList<Future<Row>>(issues.size());
        final Map<Long, Issue> issueContainer = new HashMap<Long, Issue>();


        // Null entries are skipped before the countdown, so they don't use up the limit; with
        // limit 3 the first three non-null issues are submitted and the loop stops.
        for (Issue issue : issues) {
            if (issue == null) {
                continue;
            }

            // Issues are indexed by id so the main-thread pass can find each row's issue again
            // from row.getId().
            issueContainer.put(issue.getId(), issue);
            futures.add(executor.submit(new CreateRowCallable(issue, workbook)));
            if (--limit == 0) {
                break;
            }
        }
        // Set before the rows are finished, and holds only the issues that were submitted.
        workbook.setIssues(issueContainer);
        try {
            // Futures are joined in submit order, so rows come out in the same order as the input
            // issues.
            for (Future<Row> future : futures) {
                rows.add(future.get());
            }

        } catch (InterruptedException e) {
            LOG.error("An error occured: ", e);
            // ValidationException is not in the throws clause, so it is unchecked and reaches the
            // caller directly.
            throw new ValidationException(e.getLocalizedMessage(), e);
        } catch (ExecutionException e) {
            LOG.error("An error occured: ", e);
            throw new ValidationException(e.getLocalizedMessage(), e);
        } finally {
            // The pool is this call's own: its threads end, and after a failure its other tasks stop.
            executor.shutdownNow();
        }
        // Must run after all futures are joined: worker rows left these columns out, and this pass
        // adds them to the same Row objects.
        if (isNotThreadSafeColumnPresent(workbook)) {
            processNotThreadSafeColumnsInMain(workbook, rows, issueContainer);
        }

        // createRowFromIssue keyed username cells as the column value plus "username"; appending
        // it to the column value here makes columns match those keys. The contains check stops a
        // later call from adding it twice.
        for (Column column : workbook.getColumns()) {
            if (column.isUsername() && !column.getValue().contains(USERNAME)) {
                column.setValue(column.getValue() + USERNAME);
            }
        }

        return rows;
    }

    @Override
    public List<Row> createRowsByKeys(final ApplicationUser user, final Workbook wb, List<String> keys) throws ColumnLayoutStorageException, ColumnLayoutException {
        // Runs the full workbook search and keeps only the requested issues, so a key outside the
        // query's results yields no row.
        List<Issue> allIssues = findIssuesForWorkbook(user, wb);

        // Pre-filled with one null per key so each found issue can be set at its key's position;
        // e.g. keys [B, A] with both found give rows for B, then A.
        List<Issue> filteredIssues = new ArrayList<Issue>(keys.size());
        for (String k : keys) {
            filteredIssues.add(null);
        }

        for (Issue issue : allIssues) {
            // indexOf returns the first match, so for a key listed twice only its first slot gets
            // the issue; the other stays null and is skipped.
            int index = keys.indexOf(issue.getKey());
            if (index != -1) {
                filteredIssues.set(index, issue);
            }
        }

        return createTableContent(user, wb, filteredIssues);
    }

    /**
     * Runs on the calling thread after the pool is done, putting only MAIN_THREAD_COLUMNS cells
     * into rows built earlier, keyed by the column's current value.
     */
    private void processNotThreadSafeColumnsInMain(final Workbook workbook, final List<Row> rows, final Map<Long, Issue> issueContainer) {
        for (Row row : rows) {
            for (Column column : workbook.getColumns()) {
                if (PluginConstants.MAIN_THREAD_COLUMNS.contains(column.getJiraUniqueId())) {
                    final Issue issue = issueContainer.get(row.getId());
                    final FieldLayout fieldLayout = ComponentAccessor.getFieldLayoutManager().getFieldLayout(issue);

                    row.getCells().put(column.getValue(), createCell(column, fieldLayout, issue, workbook));
                }
            }
        }
    }

    /**
     * Lets createTableContent skip the second pass when no column needs the calling thread.
     */
    private boolean isNotThreadSafeColumnPresent(final Workbook workbook) {
        for (Column column : workbook.getColumns()) {
            if (PluginConstants.MAIN_THREAD_COLUMNS.contains(column.getJiraUniqueId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Row createRowFromIssue(final ApplicationUser user, final Workbook workbook, final Long issueId,
                                  final boolean singleIssue) {
        // The issue is loaded by id through the version-dependent service before the row is built.
        return createRowFromIssue(workbook, versionDependentService.getIssue(user, issueId), singleIssue);
    }

    @Override
    public Row createRowFromIssue(Workbook workbook, final Issue issue, boolean singleIssue) {

        // Fetched once per row and shared by all its cells.
        final FieldLayout fieldLayout = ComponentAccessor.getFieldLayoutManager().getFieldLayout(issue);

        final Row row = new Row();
        row.setId(issue.getId());
        row.setIssueKey(issue.getKey());
        if (issue.isSubTask()) {
            // For sub-tasks the parent's key is stored.
            row.setParentIssueId(issue.getParentObject().getKey());
        }

        for (final Column column : workbook.getColumns()) {
            // With singleIssue true every column is filled here, since no main-thread pass
            // follows; the pool path passes false and leaves those columns for later.
            if (singleIssue || !PluginConstants.MAIN_THREAD_COLUMNS.contains(column.getJiraUniqueId())) {
                String key = column.getValue();
                // Username columns get their cell key suffixed with "username" unless the column
                // value already contains it.
                if (column.isUsername() && !key.contains(USERNAME)) {
                    key += USERNAME;
                }
                row.getCells().put(key, createCell(column, fieldLayout, issue, workbook));
            }
        }

        return row;
    }

    private Cell createCell(final Column column, final FieldLayout fieldLayout, final Issue issue,
                            final Workbook workbook) {
        NavigableField field = null;

        // For non-navigable columns the field lookup is skipped and field stays null.
        if (!column.isNotNavigable()) {
            field = fieldManager.getNavigableField(column.getValue());
        }

        Cell cell = new Cell();
        HtmlValueHolder htmlValueHolder = new HtmlValueHolder();

        // Values are filled first only when IssueValueService asks for it; the check further down
        // fills them afterwards if still missing, so HTML generation may see a cell with or
        // without values.
        if (issueValueService.shouldPopulateCellValues(column, cell)) {
            issueValueService.populateCellValues(column, issue, cell, workbook, htmlValueHolder);
        }

        // For a custom field column the custom field's type key, not the field id, picks the HTML
        // generator and cache key; if no custom field has that id, the cell gets no HTML.
        if (column.isPossibleCustomFieldColumn()) {
            CustomField cf = customFieldManager.getCustomFieldObject(column.getValue());
            if (cf != null) {
                populateCellHtml(fieldLayout, issue, field, column, cell, htmlValueHolder, cf.getCustomFieldType().getKey());
            }
        } else if (field != null) {
            populateCellHtml(fieldLayout, issue, field, column, cell, htmlValueHolder, field.getId());
        }

        if (!cell.isValuesPopulated()) {
            issueValueService.populateCellValues(column, issue, cell, workbook, htmlValueHolder);
        }

        // Username columns leave the visible value accessor off.
        if (!column.isUsername()) {
            cell.activateVisibleValueAccessor();
        }

        return cell;
    }

    private void populateCellHtml(FieldLayout fieldLayout, Issue issue, NavigableField field, Column column, Cell cell, HtmlValueHolder htmlValueHolder, String fieldId) {
        String html = null;
        // The key joins the field or type id with the hash of the cell's original value; e.g.
        // fieldId "priority" and a value hashing to 42 give "priority_$J_42", and a null value
        // gives "priority_$J_null".
        String cacheKeySuffix = cell.getOriginalValue() == null ? "null" : String.valueOf(cell.getOriginalValue().hashCode());
        final String cacheKey = createCacheKey(fieldId, cacheKeySuffix);

        // Fields the plugin renders itself bypass the cache and are generated on every call.
        if (CellHtmlGeneratorImpl.isHtmlGenerationSupportedByPlugin(fieldId)) {

            if (htmlValueHolder.isPopulated()) {
                // The field id goes into the holder under "$customfieldid" only when the holder
                // was filled by populateCellValues.
                htmlValueHolder.getValues().put("$customfieldid", field.getId());
            }
            try {
                html = cellHtmlGenerator.generateCellHtml(fieldId, htmlValueHolder);
            } catch (ValidationException e) {
                LOG.error("Could not create HTML for field: " + fieldId + ". Fall back to velocity support.");
                html = field.getColumnViewHtml(fieldLayout.getFieldLayoutItem(field.getId()), PluginConstants.DISPLAY_PARAMS, issue);
            }
        } else {

            // The key holds only the field and the value hash, so cells in different issues with
            // equal values get the same cached HTML.
            html = htmlCache.get(cacheKey);
            if (html == null) {
                html = field.getColumnViewHtml(fieldLayout.getFieldLayoutItem(field.getId()), PluginConstants.DISPLAY_PARAMS, issue);
                // Columns in htmlDependentFields and field ids in notCacheableFields are rendered
                // but not stored, so they are rendered again on each call.
                if (!PluginConstants.htmlDependentFields.contains(column.getJiraUniqueId())) {
                    if (!PluginConstants.notCacheableFields.contains(fieldId)) {
                        htmlCache.put(cacheKey, html);
                    }
                }
            }
        }
        cell.setHtml(html);
    }

    /**
     * "_$J_" separates the two parts of the key.
     */
    private String createCacheKey(String fieldId, String rowValue) {
        return fieldId + "_$J_" + rowValue;
    }

    /**
     * Carries one issue and the shared workbook to a pool thread; every task reads the same
     * workbook at once.
     */
    private class CreateRowCallable implements Callable<Row> {
        private final Issue issue;
        private final Workbook workbook;

        public CreateRowCallable(final Issue issue, Workbook workbook) {
            this.issue = issue;
            this.workbook = workbook;
        }

        @Override
        public Row call() throws Exception {
            // singleIssue false leaves MAIN_THREAD_COLUMNS to the main-thread pass.
            return createRowFromIssue(workbook, issue, false);
        }
    }

    /**
     * Returns the same cache this class writes to, so entries removed through it are rendered
     * again on later calls.
     */
    @Override
    public Cache<String, String> getCache() {
        return htmlCache;
    }

}
