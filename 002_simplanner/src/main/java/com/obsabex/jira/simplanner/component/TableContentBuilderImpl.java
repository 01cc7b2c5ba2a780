/*
 * Builds the planner table for a board: it runs a JQL search, sorts the hits into epics, stories
 * and subtasks, turns each issue into a Row on a thread pool, and then regroups the rows under
 * sprint headers. createTable is the main path. It searches, builds an epic → story → subtask
 * tree, and submits rows through createRowsMT and CreateRowCallable, which both end in
 * createRowFromIssue and the private createRow. It then orders the finished rows and hands them to
 * groupBySprints. The public createRow rebuilds one row for a single issue through the same
 * helpers, and groupBySprints also calls it when an epic row is missing from the table. Quick
 * subtasks, whose summary issueHelper.parseSummary recognises, become estimate columns on their
 * story's row rather than rows of their own, and createIdForRow makes pseudo-epic and
 * repeated-epic row ids distinct per sprint.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.greenhopper.model.rapid.StatisticsFieldConfig;
import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlOrderByBuilder;
import com.atlassian.jira.jql.builder.JqlQueryBuilder;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.google.common.base.Strings;
import com.obsabex.jira.simplanner.optional.JiraVersionDependentService;
import com.obsabex.jira.simplanner.optional.JiraVersionDependentServiceAccessor;
import com.obsabex.jira.simplanner.pojo.Column;
import com.obsabex.jira.simplanner.pojo.ColumnData;
import com.obsabex.jira.simplanner.pojo.GetResponse;
import com.obsabex.jira.simplanner.pojo.IssueWParentIds;
import com.obsabex.jira.simplanner.pojo.PlangleJiraUser;
import com.obsabex.jira.simplanner.pojo.PlangleSprint;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.QuickSubtask;
import com.obsabex.jira.simplanner.pojo.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every instance field is a final service set once in the constructor; all per-request data lives
 * in parameters and locals, apart from the static columns list and the PostData each call changes.
 */
public class TableContentBuilderImpl implements TableContentBuilder {

    private final static Logger LOGGER = LoggerFactory.getLogger(TableContentBuilderImpl.class);

    public static final String SUBTASK_IDS_META = "subtask_ids";

    private final IssueLinkManager issueLinkManager;
    private final CustomFieldManager customFieldManager;
    private final RankService rankService;
    private final AvatarService avatarService;
    private final PluginSettingsHelper settingsHelper;
    private final PluginIssueHelper issueHelper;
    private final FieldTypeCache fieldTypeCache;
    private final JiraVersionDependentService versionDependentService;

    /**
     * Pseudo-epic id for the 'Issues without epics' group; rows with no parent epic carry it in
     * parentEpicId until groupBySprints replaces it with a per-sprint id.
     */
    private static final long ISSUES_WITHOUT_EPIC_ID = -1L;
    /**
     * Sprint id of the Backlog pseudo-sprint, also returned by getSprintId when an issue has no
     * open sprint; it shares the value -1 with ISSUES_WITHOUT_EPIC_ID, and createIdForRow treats
     * sprint -1 specially.
     */
    private final static long BACKLOG_SPRINT_ID = -1;

    /**
     * Fixed, non-dynamic table columns in display order; the constructor flags are visible,
     * visibilityLocked, readOnly and resizable, in that order, and every constant here is
     * resizable.
     */
    public enum PlangleColumn implements Column {
        ID("Id", false, true, true, true),
        REAL_ID("realId", false, true, true, true),

        PROJECT_NAME("Project Name", true, true, false, true),
        PROJECT_ID("Project id", false, true, true, true),
        AFFECTED_VERSION("Affected version", true, false, false, true),
        FIX_VERSION("Fix version", true, false, false, true),
        ISSUE_KEY("Issue Key", true, false, true, true),
        ASSIGNEE("assignee", true, false, true, true),
        STATUS("status", true, false, true, true),
        EPIC("Epic", true, true, false, true),
        STORY("Story", true, true, false, true),
        SUBTASK("Sub-task level", true, false, false, true),
        DESCRIPTION("Description", true, false, false, true),
        STORY_SPENT("Story Spent", true, false, false, true),
        STORY_REMAINING("Story Remaining", true, false, false, true),
        SUBTASK_ESTIMATION("Subtask Estimation", true, false, false, true),
        SUBTASK_SPENT("Subtask Spent", true, false, false, true),
        SUBTASK_REMAINING("Subtask Remaining", true, false, false, true),
        STORY_SUM_SPENT("Sum Spent", true, false, true, true),
        STORY_SUM_REMAINING("Sum Remaining", true, false, true, true),
        COST("Remaining Cost", true, false, true, true),
        COLOR("Color", false, true, true, true),
        ISSUE_TYPE("issue_type", false, true, true, true),
        PM_TYPE("pm_type", false, true, true, true),
        ISSUE_STATUS("status", false, true, true, true),
        CLOSED("closed", false, true, true, true),
        PARENT_EPIC_ID("parentEpicId", false, true, true, true),
        PARENT_STORY_ID("parentStoryId", false, true, true, true),
        SPRINT_ID("sprintId", false, true, true, true),
        FLAGGED("flagged", false, true, true, true);

        private String name;
        private boolean visible;
        private boolean visibilityLocked;
        private boolean readOnly;
        private boolean resizable;

        PlangleColumn(String name, boolean visible, boolean visibilityLocked, boolean readOnly, boolean resizable) {
            this.name = name;
            this.visible = visible;
            this.visibilityLocked = visibilityLocked;
            this.readOnly = readOnly;
            this.resizable = resizable;
        }

        @Override
        public String getName() {
        	return name;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public boolean isReadOnly() {
            return readOnly;
        }

        public boolean isResizable() {
            return resizable;
        }
        public boolean isVisibilityLocked() {
            return visibilityLocked;
        }

        /**
         * Linear search that returns the first constant whose display name matches exactly, or
         * null. STATUS and ISSUE_STATUS share the name 'status', so getByName("status") yields
         * STATUS, the one declared first.
         */
        public static PlangleColumn getByName(String name){
            for(PlangleColumn pc:values()){
                if (pc.getName().equals(name)){
                    return pc;
                }
            }
            return null;
        }
    }

    /**
     * Column metadata built once at class load from PlangleColumn in declaration order; the list
     * is public, static and mutable, so every instance and caller shares the same list.
     */
    public static List<ColumnData> columns = new ArrayList<ColumnData>();

    static {
        // Each enum's four flags are copied into a ColumnData, and every fixed column is marked
        // non-dynamic and outside the dynamic map.
        for (PlangleColumn c : PlangleColumn.values()) {
            ColumnData column = new ColumnData();
            column.setLabel(c.getName());
            column.setVisible(c.isVisible());
            column.setVisibilityLocked(c.isVisibilityLocked());
            column.setReadOnly(c.isReadOnly());
            column.setResizable(c.isResizable());
            column.setDynamic(false);
            column.setInDynamicMap(false);
            columns.add(column);
        }
    }

    /**
     * The fieldTypeCache parameter is the concrete PlangleFieldTypeCache, stored under the
     * FieldTypeCache type. The version-dependent service is fetched from its accessor once here
     * and reused for every search, query parse and issue wrap.
     */
    public TableContentBuilderImpl(
            IssueLinkManager issueLinkManager,
            CustomFieldManager customFieldManager,
            RankService rankService,
            PluginSettingsHelper settingsHelper,
            PluginIssueHelper issueHelper,
            AvatarService avatarService,
            PlangleFieldTypeCache fieldTypeCache,
            JiraVersionDependentServiceAccessor versionDependentServiceAccessor) {
        this.issueLinkManager = issueLinkManager;
        this.customFieldManager = customFieldManager;
        this.rankService = rankService;

        this.avatarService = avatarService;
        this.settingsHelper = settingsHelper;
        this.issueHelper = issueHelper;
        this.fieldTypeCache = fieldTypeCache;
        versionDependentService = versionDependentServiceAccessor.getJiraVersionDependentService();
    }

    /**
     * Builds the whole board table for one request. Quick-filter state is settled first because
     * appendFilters reads data.getFilters(). Rows are assembled only after every future has
     * completed, and the executor created here is shut down before returning.
     */
    @Override
    public GetResponse createTable(PostData data, ApplicationUser user) {
        long start = System.currentTimeMillis();
        // A new cached pool per call; it creates threads as row tasks pile up and is shut down
        // near the end of this method.
        ExecutorService executor = Executors.newCachedThreadPool();
        String source = data.getBoardQuery();
        // When the client did not change filters, the saved quick-filter selection for this board
        // and user is restored into data; otherwise the new selection is saved, so the next
        // unchanged request restores it.
        if (!data.isFiltersChanged()) {
            data.setFilters(settingsHelper.getQuickFilterStatus(data.getBoardId(), user));
        } else {
            settingsHelper.saveQuickFilterStatus(data.getFilters(), data.getBoardId(), user);
        }
        GetResponse response = new GetResponse();
        Map<Long, Row> epicLabels = new HashMap<>();
        List<String> subtaskTypes = issueHelper.getSubtaskTypeNames();

        Query issueQuery = null;
        // A board query sent by the client is parsed as JQL; without one, the default query is all
        // Epics in the requested projects.
        if (source != null) {
            issueQuery = versionDependentService.parseQuery(user, source);
        } else {
            JqlClauseBuilder jqlClauseBuilder = JqlQueryBuilder.newClauseBuilder();
            issueQuery = jqlClauseBuilder.project(data.getProjectNames().toArray(new String[0])).and().issueType("Epic").buildQuery();
        }
        JqlClauseBuilder baseClauseBuilder = JqlQueryBuilder.newClauseBuilder(issueQuery);
        // Every search also requires a non-empty summary, ANDed onto whichever base query was
        // chosen.
        baseClauseBuilder.and().addClause(versionDependentService.parseQuery(user, "summary is not EMPTY").getWhereClause());
        // The base query's order-by is kept here and may be extended by the filter helper.
        JqlOrderByBuilder baseOrderByBuilder = JqlQueryBuilder.newOrderByBuilder(issueQuery);
        if (data.getFilters() != null) {
            // When appendFilters returns false, the saved quick-filter selection is reset to an
            // empty list. Only when it succeeds are the extra clauses for all epics and quick
            // subtasks of the selected projects added.
            if (!PluginQueryFilterUtil.appendFilters(user, versionDependentService, data, baseClauseBuilder, baseOrderByBuilder)) {
                settingsHelper.saveQuickFilterStatus(new ArrayList<>(), data.getBoardId(), user);
            } else {
                String projectsClause = PluginQueryFilterUtil.createProjectsClause(data.getProjectNames());
                PluginQueryFilterUtil.showAllEpics(user, versionDependentService, data, baseClauseBuilder, projectsClause);
                PluginQueryFilterUtil.showQuickSubtasks(user, versionDependentService, data, baseClauseBuilder, projectsClause);
            }
        }

        // The built where clause and order are combined into a new query; its third argument, the
        // query string, is null.
        issueQuery = new QueryImpl(baseClauseBuilder.buildClause(), baseOrderByBuilder.buildOrderBy(), null);
        SearchResults searchResults = null;
        // Unlimited paging: every match is loaded into memory at once.
        PagerFilter pagerFilter = PagerFilter.getUnlimitedFilter();
        try {
            searchResults = versionDependentService.search(user, issueQuery, pagerFilter);
        } catch (SearchException e) {
            throw new IllegalStateException("Search failed", e);
        }
        List<Issue> issues = searchResults.getIssues();
        List<Row> table = new ArrayList<Row>(issues.size());
        List<Issue> epics = new ArrayList<>();
        List<Issue> stories = new ArrayList<>();
        List<Long> storyIds = new ArrayList<>();
        List<Issue> subtasks = new ArrayList<>();
        List<Issue> storiesWithEpic = new ArrayList<>();
        // Maps each project name to the issue type names treated as story level. Every project in
        // the search results needs an entry, since the classification below looks it up without a
        // null check.
        Map<String, Set<String>> standardIssueTypes = issueHelper.getIssueTypesForBoard(data.getProjectNames());
        Map<String, String> props = settingsHelper.getAllProperties(data.getBoardId(), user);

        // Custom field ids chosen as extra columns; ids that no longer resolve to a field are
        // dropped, and a null list gives no custom columns.
        List<String> customFieldIds = settingsHelper.getCustomFieldColumnsForUser(data.getBoardId(), user);
        List<CustomField> customFields = new ArrayList<>();
        if (customFieldIds != null) {
            for (String customFieldId : customFieldIds) {
                CustomField cf = customFieldManager.getCustomFieldObject(customFieldId);
                if (cf != null) {
                    customFields.add(cf);
                }
            }
        }

        // Only "true", ignoring case, turns label mode on; getAllProperties supplies "true" when
        // the board never saved it.
        Boolean epicAsLabel = new Boolean(props.get("epicaslabel"));
        // Classification is first-match. An issue whose type is named 'Epic' is an epic even if
        // 'Epic' is also listed as a story type, and a subtask type listed as a story type is
        // treated as a story. Issues of any other kind stay out of the table.
        for (Issue issue : issues) {

            if ("Epic".equals(issue.getIssueTypeObject().getName())) {
                epics.add(issue);
            } else if (standardIssueTypes.get(issue.getProjectObject().getName()).contains(issue.getIssueTypeObject().getName())) {
                stories.add(issue);
                storyIds.add(issue.getId());
            } else if (issue.isSubTask()) {
                subtasks.add(issue);
            }
        }
        // Runs before the tree is built, so whatever these lists hold afterwards is what the tree
        // and the rows use.
        issueHelper.collectMissingStories(storyIds, stories, subtasks, data.getBoardId());
        // Insertion-ordered map of epic → (story → subtasks), keeping search order for epics and
        // story order within each epic; an epic with no stories maps to null.
        Map<Issue, Map<Issue, List<Issue>>> tree = new LinkedHashMap<>();

        // storyParentHelper maps a story id to its epic through epic-story links;
        // storySubtreeHelper maps a story id to the list of its wrapped subtasks.
        Map<Long, Issue> storyParentHelper = new HashMap<>();
        Map<Long, List<Issue>> storySubtreeHelper = new HashMap<>();
        for (Issue epic : epics) {
            tree.put(epic, null); // so even epics without stories are included
            // Label entries are made only for epics that are not closed; they are sent in
            // response.setEpics in label mode.
            if (!issueHelper.isClosedEpic(epic)) {
                epicLabels.put(epic.getId(), createRow(data.getBoardId(), versionDependentService.createIssueWParentIds(epic, null, null), user, data, standardIssueTypes, customFields));
            }
            // Only outward links of the epic-story link type count. A story linked from two epics
            // ends up under whichever epic comes later in the epics list.
            for (IssueLink link : issueLinkManager.getOutwardLinks(epic.getId())) {
                if (PluginComponentManager.getIssueLinkTypeCache().getEpicStoryLinkId().equals(link.getLinkTypeId())) {
                    storyParentHelper.put(link.getDestinationId(), epic);
                }
            }
        }


        // creating story list for each epic
        for (Issue story : stories) {
            // Each story gets its own subtask list, shared by reference between the tree and
            // storySubtreeHelper, so subtasks added later show up in both.
            List<Issue> st = new ArrayList<>();

            Issue epic = storyParentHelper.get(story.getId());
            if (epic != null) {
                Map<Issue, List<Issue>> subTree = tree.get(epic);
                // The first story found for an epic replaces its null placeholder with a new
                // ordered map.
                if (subTree == null) {
                    subTree = new LinkedHashMap<>();
                }
                subTree.put(story, st);
                tree.put(epic, subTree);

                storiesWithEpic.add(story);
            }

            // Stories without an epic are still registered here so that their subtasks can be
            // attached.
            storySubtreeHelper.put(story.getId(), st);
        }


        // assign subtasks to the subtree of their parent story
        for (Issue subtask : subtasks) {
            // Subtasks whose parent story was not collected are dropped. The wrapper carries the
            // parent story id and, when the story has one, the epic id, so the stored lists hold
            // wrappers rather than the raw search issues.
            List<Issue> st = storySubtreeHelper.get(subtask.getParentId());
            if (st != null) {
                Issue epic = storyParentHelper.get(subtask.getParentId());
                Long epicId = epic == null ? null : epic.getId();
                st.add(versionDependentService.createIssueWParentIds(subtask, epicId, subtask.getParentId()));
            }
        }

        // Futures keyed by issue id; every row is looked up here when the table is assembled, so
        // an id submitted twice keeps only its later future.
        Map<Long, Future<Row>> futures = new HashMap<>(issues.size());
        // The PM-type custom field is resolved once by name and passed to every task; it is null
        // when no attribute is selected.
        String pmTypeAttributeName = settingsHelper.getSelectedPMTypeAttribute(data.getBoardId(), data.getProjectNames());
        CustomField pmTypeCF = null;
        if (pmTypeAttributeName != null) {
            pmTypeCF = customFieldManager.getCustomFieldObjectByName(pmTypeAttributeName);
        }
        // Label mode: epics get no rows of their own. Each story and its subtasks are submitted as
        // one group, so the Kanban all-resolved check in createRowsMT applies to each story
        // separately.
        if (epicAsLabel) {
            for (Issue story : stories) {
                Issue epic = storyParentHelper.get(story.getId());
                Long epicId = epic == null ? null : epic.getId();
                List<Issue> st = storySubtreeHelper.get(story.getId());
                // The story wrapper comes first, with its epic id or null; its subtasks follow in
                // the order they were attached.
                List<Issue> flat = new ArrayList<Issue>(issues.size());
                flat.add(versionDependentService.createIssueWParentIds(story, epicId, null));
                if (st != null) {
                    flat.addAll(st);
                }
                futures.putAll(createRowsMT(data, flat, user, subtaskTypes, standardIssueTypes, data.getBoardId(), pmTypeCF, customFields, executor));
            }
            try {
                // Waiting on every future first makes any task failure surface as an
                // ExecutionException before rows are appended.
                for (Future<Row> futureValue : futures.values()) {
                    futureValue.get();
                }

                for (Issue story : stories) {
                    List<Issue> st = storySubtreeHelper.get(story.getId());
                    // A missing future means createRowsMT skipped the whole group, as it does on a
                    // Kanban board when the story and all its subtasks are resolved.
                    if (futures.get(story.getId()) == null) {
                        continue;
                    }
                    Row lastStoryRow = futures.get(story.getId()).get();
                    table.add(lastStoryRow);
                    if (st != null) {
                        for (Issue subT : st) {
                            // Subtask futures exist here because each subtask was submitted in the
                            // same group as its story.
                            Row subTaskRow = futures.get(subT.getId()).get();
                            // addToRow folds quick-subtask rows into the story row before them
                            // instead of appending them.
                            addToRow(data, user, subtaskTypes, standardIssueTypes, table, lastStoryRow, subT, subTaskRow, customFields);
                        }
                    }
                }
            } catch (InterruptedException e) {
                // On interruption, the rows collected so far are still grouped and returned; the
                // warning is the only trace of it.
                LOGGER.warn("CountDownLatch interrupted", e);
            } catch (ExecutionException e) {
                // Any exception thrown inside a row task aborts the table with an unchecked
                // exception.
                throw new IllegalStateException("Callable exception", e);
            }

            // Grouped with epicAsLabel true, so no epic or 'Issues without epics' header rows are
            // created.
            response.setContent(groupBySprints(user, data, table, epicAsLabel, response));
            response.setEpics(epicLabels);

        } else {
            // Tree mode: each epic is submitted together with its stories and their subtasks as
            // one group, with the epic first.
            Set<Issue> epicKeys = tree.keySet();
            for (Issue epic : epicKeys) {
                List<Issue> flat = new ArrayList<Issue>(issues.size());
                flat.add(versionDependentService.createIssueWParentIds(epic, null, null));
                Map<Issue, List<Issue>> subTree = tree.get(epic);
                if (subTree != null) {
                    Set<Issue> storyKeys = subTree.keySet();
                    for (Issue story : storyKeys) {
                        // Stories are wrapped again here with their epic id; their subtask lists
                        // already hold wrappers made earlier.
                        flat.add(versionDependentService.createIssueWParentIds(story, epic.getId(), null));
                        List<Issue> subTaskTree = subTree.get(story);
                        flat.addAll(subTaskTree);
                    }
                }

                boolean isClosedEpic = issueHelper.isClosedEpic(epic);
                // A closed epic with no stories is skipped entirely; a closed epic that still has
                // stories keeps its group.
                if (flat.size() <= 1 && isClosedEpic) {
                    continue;
                }

                // Submitted per epic, so on a Kanban board an epic whose own issue, stories and
                // subtasks are all resolved gets no futures and is left out.
                futures.putAll(createRowsMT(data, flat, user, subtaskTypes, standardIssueTypes, data.getBoardId(), pmTypeCF, customFields, executor));
            }
            List<Row> finalTable = new ArrayList<Row>(issues.size());
            {
                // Leading header row for the 'Issues without epics' group, with the pseudo-epic
                // id.
                Row mockEpicRow = new Row();
                mockEpicRow.setId(ISSUES_WITHOUT_EPIC_ID);
                mockEpicRow.setEpic("Issues without epics");
                finalTable.add(mockEpicRow);
                // Stories with no epic are submitted one at a time with the pseudo-epic id, so the
                // Kanban skip applies to each such story and its subtasks on their own.
                for (Issue story : stories) {
                    // The search result list is reused as a scratch list and cleared on every
                    // pass; tasks submitted earlier hold their own issue references, not this
                    // list.
                    issues.clear();
                    if (storiesWithEpic.contains(story)) {
                        continue;
                    }
                    issues.add(versionDependentService.createIssueWParentIds(story, ISSUES_WITHOUT_EPIC_ID, null));
                    issues.addAll(storySubtreeHelper.get(story.getId()));
                    futures.putAll(createRowsMT(data, issues, user, subtaskTypes, standardIssueTypes, data.getBoardId(), pmTypeCF, customFields, executor));
                }
            }

            try {

                Row lastStoryRow = null;
                // All tasks are awaited before assembly, so a failure in any of them stops the
                // method here.
                for (Future<Row> futureValue : futures.values()) {
                    futureValue.get();
                }

                // Assembly order: epic-less stories and their subtasks come right after the header
                // row, then each epic followed by its stories and subtasks in tree order.
                for (Issue story : stories) {
                    if (storiesWithEpic.contains(story) || futures.get(story.getId()) == null) {
                        continue;
                    }
                    Row row = futures.get(story.getId()).get();
                    lastStoryRow = row;
                    finalTable.add(row);

                    for (Issue subtask : storySubtreeHelper.get(story.getId())) {
                        Row subTaskRow = futures.get(subtask.getId()).get();
                        // Subtasks are wrapped again with the story row's parent epic id, which is
                        // the pseudo-epic id from the submitted story wrapper, and with the
                        // story's id as their parent.
                        addToRow(data, user, subtaskTypes, standardIssueTypes, finalTable, lastStoryRow, versionDependentService.createIssueWParentIds(subtask, lastStoryRow.getParentEpicId(), story.getId()), subTaskRow, customFields);
                    }
                }

                for (Issue epic : tree.keySet()) {
                    // An epic with no future was skipped, either because it is closed with no
                    // stories or because, on Kanban, its whole group is resolved.
                    Future<Row> future = futures.get(epic.getId());
                    if (future == null) {
                        continue;
                    }
                    finalTable.add(future.get());

                    Map<Issue, List<Issue>> subTree = tree.get(epic);
                    if (subTree != null) {
                        for (Issue story : subTree.keySet()) {
                            // Story futures under a submitted epic exist because they were part of
                            // the same group.
                            Row row = futures.get(story.getId()).get();
                            lastStoryRow = row;
                            finalTable.add(row);
                            for (Issue subT : subTree.get(story)) {
                                Row subTaskRow = futures.get(subT.getId()).get();
                                addToRow(data, user, subtaskTypes, standardIssueTypes, finalTable, lastStoryRow, subT, subTaskRow, customFields);
                            }
                        }
                    }
                }

            } catch (InterruptedException e) {
                LOGGER.warn("CountDownLatch interrupted", e);
            } catch (ExecutionException e) {
                throw new IllegalStateException("Callable exception", e);
            }

            //add issues without parents
            finalTable.addAll(table);
            // groupBySprints spreads the rows over sprint sections and, since epicAsLabel is false
            // here, adds per-sprint epic and 'Issues without epics' headers.
            response.setContent(groupBySprints(user, data, finalTable, epicAsLabel, response));
        }
        // Every task has been awaited by this point, so shutdown only releases the pool's threads.
        executor.shutdown();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("table creation speed: " + (System.currentTimeMillis() - start) + " ms");
        }
        return response;

    }

    /**
     * Appends one finished row to finalTable and merges quick subtasks into their story row. A
     * quick-subtask row has a non-empty meta map and its parent story's id as its own id. When
     * that id matches lastStoryRow, the first quick subtask of a given name is folded into the
     * story row's dynamic column and meta, and a second one with the same name is rebuilt as a
     * full row and appended. Example: two subtasks both parsed as 'QA' under story 10 give one
     * 'QA' estimate on row 10 plus one separate 'QA' row.
     */
    private void addToRow(PostData data, ApplicationUser user, List<String> subtaskTypes, Map<String, Set<String>> standardIssueTypes, List<Row> finalTable, Row lastStoryRow, Issue issue, Row row, List<CustomField> customFields) {
        boolean isQST = row.getSubtaskIdsMeta().size() > 0;

        if (isQST && lastStoryRow != null && lastStoryRow.getId().equals(row.getId())) {
            final String qstKey = row.getSubtaskIdsMeta().keySet().iterator().next();
            if (lastStoryRow.getDynamicColumns().get(qstKey) == null) {
                //storys last QST
                lastStoryRow.getDynamicColumns().put(qstKey, row.getDynamicColumns().get(qstKey));
                lastStoryRow.getSubtaskIdsMeta().put(qstKey, row.getSubtaskIdsMeta().get(qstKey));
            } else {
                // The PM-type field is not passed in, so it is resolved again by name for the
                // rebuilt row, which is built here on the calling thread.
                String pmTypeAttributeName = settingsHelper.getSelectedPMTypeAttribute(data.getBoardId(), data.getProjectNames());
                CustomField cf = null;
                if (pmTypeAttributeName != null) {
                    cf = customFieldManager.getCustomFieldObjectByName(pmTypeAttributeName);
                }
                finalTable.add(createRowFromIssue(data, user, subtaskTypes, standardIssueTypes, cf, issue, true, customFields));
            }
        } else {
            finalTable.add(row);
        }
    }


    /**
     * Creates a single table row for the issue given in the data.
     */
    @Override
    public Row createRow(PostData data, ApplicationUser user) {

        // Holds the issue's own wrapper followed by its same-line subtasks; other subtasks of a
        // story are not included.
        List<Issue> subtree = new ArrayList<>();
        // When the service returns no issue for the id, no row is built and null is returned.
        MutableIssue issue = versionDependentService.getIssue(user, data.getIssueId());
        if (issue == null) {
            return null;
        }

        Map<String, Set<String>> standardIssueTypes = issueHelper.getIssueTypesForBoard(data.getProjectNames());
        List<String> customFieldIds = settingsHelper.getCustomFieldColumnsForUser(data.getBoardId(), user);
        List<CustomField> customFields = new ArrayList<>();
        if (customFieldIds != null) {
            for (String customFieldId : customFieldIds) {
                CustomField cf = customFieldManager.getCustomFieldObject(customFieldId);
                if (cf != null) {
                    customFields.add(cf);
                }
            }
        }

        // For a subtask, the parent story decides the epic and the sprint. A same-line subtask is
        // then replaced by its parent, so the row returned is the story row with the quick-subtask
        // column, not a row of its own.
        Issue parentStory = null;
        Issue searchParentFor = issue;
        Long parentEpicId = null;
        if (issue.getIssueTypeObject().isSubTask()) {
            parentStory = issue.getParentObject();
            searchParentFor = parentStory;
            if (settingsHelper.isSameLineSubtask(data.getBoardId(), issue.getSummary())) {
                issue = (MutableIssue) issue.getParentObject();
            }
        }
        // Epics need no parent id. For other issues the epic comes from the epic-link field.
        // Without one, a per-sprint pseudo-epic id is built from ISSUES_WITHOUT_EPIC_ID and the
        // modified row's sprint, or the issue's current sprint when no modified row was sent; for
        // example, sprint 5 gives createIdForRow(-1, 5) = -761995125.
        if (!"Epic".equals(issue.getIssueTypeObject().getName())) {
            Issue parentEpic = (MutableIssue) searchParentFor.getCustomFieldValue(fieldTypeCache.getCustomFieldByType("com.pyxis.greenhopper.jira:gh-epic-link"));
            if (parentEpic != null) {
                parentEpicId = parentEpic.getId();
            } else {
                if (data.getModifiedRow() != null) {
                    parentEpicId = createIdForRow(ISSUES_WITHOUT_EPIC_ID, data.getModifiedRow().getSprintId());
                } else {
                    parentEpicId = createIdForRow(ISSUES_WITHOUT_EPIC_ID, getSprintId(searchParentFor));
                }
            }
        }
        Issue iwp = versionDependentService.createIssueWParentIds(issue, parentEpicId, (parentStory == null ? null : parentStory.getId()));
        subtree.add(iwp);
        // Only a story-level issue collects children: each outward story-subtask link whose
        // target's summary marks it as a same-line subtask adds a wrapper with this issue as its
        // parent.
        if (standardIssueTypes.get(issue.getProjectObject().getName()).contains(issue.getIssueTypeObject().getName())) {
            for (IssueLink link : ComponentAccessor.getIssueLinkManager().getOutwardLinks(issue.getId())) {
                if (PluginComponentManager.getIssueLinkTypeCache().getStorySubtaskLinkId().equals(link.getLinkTypeId())) {
                    Issue child = link.getDestinationObject();
                    if (child != null && settingsHelper.isSameLineSubtask(data.getBoardId(), child.getSummary())) {
                        subtree.add(versionDependentService.createIssueWParentIds(child, parentEpicId, issue.getId()));
                    }
                }

            }
        }
        List<Row> table = new ArrayList<Row>();

        // The issue's own row stays first and its same-line subtasks follow in rank order; only
        // table.get(0) is returned, or null when a Kanban board hides the fully resolved subtree.
        Collections.sort(subtree.subList(1, subtree.size()), new PluginIssueHelperImpl.RankComparator(rankService, rankService.getDefaultRankField().getReturnedValue().getIdAsLong()));
        // createRows applies the same quick-subtask merging as the full table, so the children end
        // up inside row 0.
        createRows(data, subtree, table, null, user, issueHelper.getSubtaskTypeNames(), standardIssueTypes, data.getBoardId(), customFields);
        return table.isEmpty() ? null : table.get(0);

    }

    /**
     * Fills every plain field of a row from one issue. Which summary column is set depends on the
     * type: the epic label for Epics, the story columns for project story types, the subtask
     * columns for subtasks. When the row has no epic label, the issue must be an IssueWParentIds
     * wrapper, because its parent ids are read by cast; every caller in this class passes
     * wrappers.
     */
    private Row createRow(String boardId, Issue issue, ApplicationUser user, PostData data, Map<String, Set<String>> standardIssueTypes, List<CustomField> customFields) {
        Row row = new Row();
        // Looked up without a null check, so the issue's project must be a key of
        // standardIssueTypes.
        Set<String> standardIssueTypesForProject = standardIssueTypes.get(issue.getProjectObject().getName());

        row.setId(issue.getId());
        row.setRealId(issue.getId());
        if ("Epic".equals(issue.getIssueTypeObject().getName())) {
            row.setEpic((String) issue.getCustomFieldValue(fieldTypeCache.getCustomFieldByType("com.pyxis.greenhopper.jira:gh-epic-label")));
            row.setSummaryTooltip(issue.getSummary());
            row.setClosed(issueHelper.isClosedEpic(issue));
        } else if (standardIssueTypesForProject.contains(issue.getIssueTypeObject().getName())) {
            row.setStory(issue.getSummary());
            // Time values are in seconds, and toHours turns null or zero into null; for example,
            // 5400 seconds becomes 1.5.
            Long timeSpent = issue.getTimeSpent();
            Long remainingEstimate = issue.getEstimate();
            row.setStorySpent(toHours(timeSpent));
            row.setStoryRemaining(toHours(remainingEstimate));
        } else if (issue.isSubTask()) {
            row.setSubtask(issue.getSummary());
            row.setSubtaskSpent(toHours(issue.getTimeSpent()));
            row.setSubtaskRemaining(toHours(issue.getEstimate()));
        }
        // escapeJavascript only replaces '<'; a missing description becomes an empty string.
        row.setDescription(issue.getDescription() == null ? "" : escapeJavascript(issue.getDescription()));
        // The original estimate in hours is shown for any type that is not story level, epics
        // included; for example, 9000 seconds gives 2.5.
        if (issue.getOriginalEstimate() != null && !standardIssueTypesForProject.contains(issue.getIssueTypeObject().getName())) {
            double estimate = issue.getOriginalEstimate() / 3600d;
            row.setSubtaskEstimation(estimate);
        }
        row.setIssueKey(issue.getKey());
        row.setProjectName(issue.getProjectObject().getName());
        row.setProjectId(issue.getProjectObject().getId());
        List<Long> affectedVersions = new ArrayList<Long>();
        List<Long> fixVersions = new ArrayList<Long>();
        for (Version version : issue.getAffectedVersions()) {
            affectedVersions.add(version.getId());
        }
        for (Version version : issue.getFixVersions()) {
            fixVersions.add(version.getId());
        }
        row.setAffectedVersion(affectedVersions);
        row.setFixVersion(fixVersions);

        // The epic colour field is read from every issue, so non-epic rows also get that field's
        // value when the field exists.
        CustomField cf = fieldTypeCache.getCustomFieldByType("com.pyxis.greenhopper.jira:gh-epic-color");
        if (cf != null) {
            String epicColor = (String) issue.getCustomFieldValue(cf);
            row.setColor(epicColor);
        }
        // Flagged is true whenever the custom field named 'Flagged' has any value; the field is
        // looked up by name for every row.
        CustomField flaggedCF = customFieldManager.getCustomFieldObjectByName("Flagged");
        if (flaggedCF != null) {
            Object f = issue.getCustomFieldValue(flaggedCF);
            row.setFlagged(f != null);
        }

        row.setIssueType(issue.getIssueTypeObject().getName());
        // PM type is only computed for subtask types.
        if (issue.getIssueTypeObject().isSubTask()) {
            row.setPmType(issueHelper.getPmTypeForIssue(issue, data));
        }
        row.setHasWorklog(false);
        row.setIssueStatus(issue.getStatusObject().getNameTranslation());

        // Rows without an epic label take closed from having any resolution and get parent ids,
        // with a missing parent epic becoming ISSUES_WITHOUT_EPIC_ID. Epic rows keep closed from
        // isClosedEpic and get no parent ids.
        if (row.getEpic() == null) {
            row.setClosed(issue.getResolutionId() != null);
            Long parentEpicId = ((IssueWParentIds) issue).getParentEpicId() == null ? ISSUES_WITHOUT_EPIC_ID : ((IssueWParentIds) issue).getParentEpicId();
            row.setParentEpicId(parentEpicId);
            row.setParentStoryId((((IssueWParentIds) issue).getParentStoryId()));
        }
        // Every row, epics included, gets its sprint from getSprintId, or -1 for the backlog.
        Long sprintId = getSprintId(issue);
        row.setSprintId(sprintId);
        ApplicationUser assignee = versionDependentService.getAssigneeUser(issue);
        // The avatar URL comes from the avatar service, with the assignee as both the viewing user
        // and the avatar owner.
        row.setAssignee(new PlangleJiraUser(assignee, avatarService.getAvatarURL(assignee, assignee, Avatar.Size.NORMAL).toString()));

        // Options in list values are stored as option ids. Values of any other type, and list
        // elements that are not options, are left out.
        for (CustomField customField : customFields) {
            Object customFieldValue = issue.getCustomFieldValue(customField);
            if (customFieldValue != null) {
                if (customFieldValue instanceof List) {
                    List<?> options = (List<?>) issue.getCustomFieldValue(customField);
                    List<Long> values = new ArrayList<>();
                    for (Object option : options) {
                        if (option instanceof Option) {
                            values.add(((Option) option).getOptionId());
                        }
                    }
                    row.getCustomFields().put(customField.getId(), values);
                } else if (customFieldValue instanceof String) {
                    row.getCustomFields().put(customField.getId(), customFieldValue);
                } else if (customFieldValue instanceof Number) {
                    row.getCustomFields().put(customField.getId(), customFieldValue);
                } else if (customFieldValue instanceof Option) {
                    row.getCustomFields().put(customField.getId(), ((Option) customFieldValue).getOptionId());
                }
            }
        }

        return row;
    }

    /**
     * Returns the id of the last non-closed sprint in the issue's sprint field list, or
     * BACKLOG_SPRINT_ID when the field is empty or every listed sprint is closed. Example: the
     * list [closed 3, active 7, future 9] gives 9, the last open sprint in list order.
     */
    private Long getSprintId(Issue issue) {
        Long sprintId = BACKLOG_SPRINT_ID;
        Object sprintCustomField = issue.getCustomFieldValue(fieldTypeCache.getCustomFieldByType("com.pyxis.greenhopper.jira:gh-sprint"));
        if (sprintCustomField != null) {
            for (Sprint sprint : ((List<Sprint>) sprintCustomField)) {
                if (sprint.getState() != Sprint.State.CLOSED) {
                    sprintId = sprint.getId();
                }
            }
        }
        return sprintId;
    }

    /**
     * Converts seconds to fractional hours; both null and 0 become null, so a zero value and a
     * missing value look the same. Example: 1800 gives 0.5.
     */
    private Double toHours(Long seconds) {
        Double result = null;
        if (seconds != null && seconds != 0) {
            result = seconds / 3600d;
        }
        return result;
    }

    /**
     * True as soon as one issue has no resolution; an empty collection counts as not open.
     */
    private boolean isSubtreeOpen(Collection<Issue> issues) {
        for (Issue issue : issues) {
            if (issue.getResolutionId() == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Synchronous counterpart of createRowsMT combined with the merge that addToRow does, used for
     * single-row rebuilds. lastStoryRow is the latest row with a non-empty story column, so a
     * quick subtask is merged only when it follows its own story in the list. The storyRow
     * parameter is overwritten on every iteration.
     */
    private void createRows(PostData data, List<Issue> issues, List<Row> table, Row storyRow, ApplicationUser user, List<String> subtaskTypes, Map<String, Set<String>> standardIssueTypes, String boardId, List<CustomField> customFields) {
        boolean subtreeOpen = isSubtreeOpen(issues);
        // On a Kanban board, a group whose issues are all resolved yields no rows; so does an
        // empty list, since isSubtreeOpen returns false for it.
        if (data.isKanbanBoard() && !subtreeOpen) {
            return;
        }

        String pmTypeAttributeName = settingsHelper.getSelectedPMTypeAttribute(boardId, data.getProjectNames());
        CustomField cf = null;
        if (pmTypeAttributeName != null) {
            cf = customFieldManager.getCustomFieldObjectByName(pmTypeAttributeName);
        }
        Row lastStoryRow = null;
        for (Issue issue : issues) {
            storyRow = createRowFromIssue(data, user, subtaskTypes, standardIssueTypes, cf, issue, false, customFields);

            if (!Strings.isNullOrEmpty(storyRow.getStory())) {
                lastStoryRow = storyRow;
            }
            boolean isQST = storyRow.getSubtaskIdsMeta().size() > 0;

            if (isQST && lastStoryRow != null && lastStoryRow.getId().equals(storyRow.getId())) {
                // A quick-subtask row is keyed by its parsed name, which names both its meta entry
                // and its dynamic estimate column.
                final String qstKey = storyRow.getSubtaskIdsMeta().keySet().iterator().next();
                if (lastStoryRow.getDynamicColumns().get(qstKey) == null) {
                    //storys last QST
                    lastStoryRow.getDynamicColumns().put(qstKey, storyRow.getDynamicColumns().get(qstKey));
                    lastStoryRow.getSubtaskIdsMeta().put(qstKey, storyRow.getSubtaskIdsMeta().get(qstKey));
                } else {
                    // A second quick subtask with the same name is rebuilt with same-line handling
                    // disabled, which gives a normal subtask row.
                    table.add(createRowFromIssue(data, user, subtaskTypes, standardIssueTypes, cf, issue, true, customFields));
                }
            } else {
                table.add(storyRow);
            }
        }

    }


    /**
     * Submits one CreateRowCallable per issue and returns the futures by issue id without waiting
     * for them. On a Kanban board where every issue in the group is resolved, it submits nothing
     * and returns an empty map, which callers see as a missing future. Rows are built with
     * same-line handling enabled; merging happens later in addToRow.
     */
    private Map<Long, Future<Row>> createRowsMT(PostData data, Collection<Issue> issues, ApplicationUser user, List<String> subtaskTypes, Map<String, Set<String>> standardIssueTypes, String boardId, CustomField pmTypeCF, List<CustomField> customFields, ExecutorService executor) {
        Map<Long, Future<Row>> futures = new HashMap<>();
        boolean subtreeOpen = isSubtreeOpen(issues);
        if (data.isKanbanBoard() && !subtreeOpen) {
            return futures;
        }
        for (Issue issue : issues) {
            futures.put(issue.getId(), executor.submit(new CreateRowCallable(data, user, subtaskTypes, standardIssueTypes, pmTypeCF, issue, false, customFields)));
        }

        return futures;
    }

    /**
     * Captures every input of createRowFromIssue so the call can run on the executor; the
     * PostData, lists and maps are the same instances shared by all tasks of the request.
     */
    private class CreateRowCallable implements Callable<Row> {

        private final PostData data;
        private final ApplicationUser user;
        private final List<String> subtaskTypes;
        private final Map<String, Set<String>> standardIssueTypes;
        private final List<CustomField> customFields;
        private final CustomField pmTypeCF;
        private final Issue issue;
        private final boolean disableSameLineST;

        public CreateRowCallable(PostData data, ApplicationUser user, List<String> subtaskTypes, Map<String, Set<String>> standardIssueTypes, CustomField pmTypeCF, Issue issue, boolean disableSameLineST, List<CustomField> customFields) {
            this.data = data;
            this.user = user;
            this.subtaskTypes = subtaskTypes;
            this.standardIssueTypes = standardIssueTypes;
            this.pmTypeCF = pmTypeCF;
            this.issue = issue;
            this.disableSameLineST = disableSameLineST;
            this.customFields = customFields;
        }

        @Override
        public Row call() throws Exception {
            return createRowFromIssue(data, user, subtaskTypes, standardIssueTypes, pmTypeCF, issue, disableSameLineST, customFields);
        }

    }



    /**
     * Builds one row for one issue. Story-level issues get a full row with its quick-subtask meta
     * set to null, plus estimates. Other issues become a quick-subtask row when the summary parses
     * to a same-line name, the issue has an original estimate and time tracking is on; otherwise
     * they get a full row plus estimates.
     */
    private Row createRowFromIssue(PostData data, ApplicationUser user, List<String> subtaskTypes, Map<String, Set<String>> standardIssueTypes, CustomField pmTypeCF, Issue issue, boolean disableSameLineST, List<CustomField> customFields) {
        Set<String> standardIssueTypesForProject = standardIssueTypes.get(issue.getProjectObject().getName());
        Row row;
        if (standardIssueTypesForProject.contains(issue.getIssueTypeObject().getName())) {
            row = createRow(data.getBoardId(), issue, user, data, standardIssueTypes, customFields);
            row.setSubtaskIdsMeta(null);
            populateEstimationWithStrategy(issue, row, data, subtaskTypes, standardIssueTypes);
        } else {
            // With disableSameLineST true the summary is not parsed, which forces a full row;
            // addToRow and createRows use this for a repeated quick-subtask name.
            String sameLineSubtask = null;
            if (disableSameLineST == false) {
                sameLineSubtask = issueHelper.parseSummary(issue, data.getBoardId());
            }
            if (sameLineSubtask != null && issue.getOriginalEstimate() != null && data.isTimeTrackingEnabled()) { // quick subtasks need time tracking enabled and an original estimate
                row = new Row();
                // A quick-subtask row takes its parent story's id as its own, which is how
                // addToRow and createRows find the story it belongs to. The estimate goes into a
                // dynamic column named after the parsed name; for example, name 'QA' with 7200
                // seconds stores QA → 2.0.
                row.setId(((IssueWParentIds) issue).getParentStoryId());
                double estimate = issue.getOriginalEstimate() / 3600d;
                row.getDynamicColumns().put(sameLineSubtask, estimate);
                QuickSubtask qs = new QuickSubtask();
                qs.setName(sameLineSubtask);
                qs.setKey(issue.getKey());
                qs.setId(issue.getId());
                qs.setIssueStatus(issue.getStatusObject().getNameTranslation());
                qs.setIssueType(issue.getIssueTypeObject().getName());
                qs.setSubtaskRemaining(toHours(issue.getEstimate()));
                qs.setSubtaskSpent(toHours(issue.getTimeSpent()));
                CustomField flaggedCF = customFieldManager.getCustomFieldObjectByName("Flagged");
                if (flaggedCF != null) {
                    Object f = issue.getCustomFieldValue(flaggedCF);
                    qs.setFlagged(f != null);
                }
                if (pmTypeCF != null) {
                    Object customFieldValue = issue.getCustomFieldValue(pmTypeCF);
                    if (customFieldValue != null) {
                        qs.setPmType(customFieldValue.toString());
                    }
                }
                // The meta entry keeps the subtask's own key, id, status, hours, flag and PM type
                // so that the story row can show them.
                row.getSubtaskIdsMeta().put(sameLineSubtask, qs);
            } else {
                row = createRow(data.getBoardId(), issue, user, data, standardIssueTypes, customFields);
                populateEstimationWithStrategy(issue, row, data, subtaskTypes, standardIssueTypes);
            }
        }
        return row;
    }

    /**
     * Adds estimate values to a row according to the board's estimation settings. Subtasks with a
     * positive original estimate get it in hours as their subtask estimation. Story-level issues
     * get a value in the strategy-name column: the original estimate in hours when the statistic
     * is field based and the field id is not a custom field id, the custom field's value when it
     * is an existing custom field, and 1 when the statistic is not field based, so each story
     * counts once.
     */
    @Override
    public void populateEstimationWithStrategy(Issue issue, Row row, PostData data, List<String> subtaskTypes, Map<String, Set<String>> standardIssueTypes) {
        String estimationFieldId = data.getEstimationConfigFieldId();
        String estimationStrategyName = data.getEstimationStrategyName();
        Set<String> standardIssueTypesForProject = standardIssueTypes.get(issue.getProjectObject().getName());
        if (issue.getIssueTypeObject().isSubTask() && issue.getOriginalEstimate() != null) {
            double estimation = issue.getOriginalEstimate();
            if (estimation > 0) {
                estimation = estimation / 3600;
                row.setSubtaskEstimation(estimation);
            }
        }
        if (estimationFieldId != null && standardIssueTypesForProject.contains(issue.getIssueTypeObject().getName())) {
            // The type id from PostData must resolve in Type.lookup, because the result is used
            // without a null check.
            if (StatisticsFieldConfig.Type.lookup(data.getEstimationConfigTypeId()).isFieldBased() && estimationFieldId.contains("customfield") == false) {
                if (issue.getOriginalEstimate() != null) {
                    row.getDynamicColumns().put(estimationStrategyName, (double) issue.getOriginalEstimate() / 3600);
                }
            } else {
                if (!StatisticsFieldConfig.Type.lookup(data.getEstimationConfigTypeId()).isFieldBased()) {
                    if (standardIssueTypesForProject.contains(issue.getIssueTypeObject().getName())) {
                        row.getDynamicColumns().put(estimationStrategyName, 1d);
                    }
                } else if (customFieldManager.exists(estimationFieldId)) {
                    // The custom field value is cast straight to Double, so the field must hold a
                    // Double or nothing.
                    Object value = issue.getCustomFieldValue(customFieldManager.getCustomFieldObject(estimationFieldId));
                    row.getDynamicColumns().put(estimationStrategyName, (Double) value);
                }
            }
        } else {
            // Without an estimation field, story-level issues get the count value 1 only when the
            // statistic is not field based.
            if (!StatisticsFieldConfig.Type.lookup(data.getEstimationConfigTypeId()).isFieldBased() && standardIssueTypesForProject.contains(issue.getIssueTypeObject().getName())) {
                row.getDynamicColumns().put(estimationStrategyName, 1d);
            }
        }
    }

    /**
     * Reorders table into sprint sections and returns a new list, removing placed rows from table
     * as it goes. Sprints are visited by state and then sequence, with a Backlog section last.
     * Each non-closed sprint gets a header row, and that header's position in the result is
     * recorded in the response's sprint indexes. Rows still in table after every sprint, such as
     * duplicates or rows whose sprint is not in the list, are not returned.
     */
    private List<Row> groupBySprints(ApplicationUser user, PostData data, List<Row> table, boolean epicAsLabel, GetResponse response) {
        List<Row> result = new ArrayList<Row>();
        //order sprint list
        Collections.sort(data.getSprints(), PluginIssueHelperImpl.SprintComparator.getComparator(PluginIssueHelperImpl.SprintComparator.STATE_SORT, PluginIssueHelperImpl.SprintComparator.SEQUENCE_SORT));
        data.getSprints().add(createBacklogSprint());

        Map<Long, Row> epicRows = collectEpicRows(table);
        Map<Long, Set<Long>> epicsInSprint = new HashMap<>();
        // index counts every row added to result, so each recorded sprint index is that header's
        // position in the returned list.
        int index = 0;
        for (PlangleSprint sprint : data.getSprints()) {
            if (!"CLOSED".equals(sprint.getState())) {
                Row sprintRow = new Row();
                sprintRow.setSprintId(sprint.getId());
                sprintRow.setId(sprint.getId());
                sprintRow.setIssueType("sprint");
                result.add(sprintRow);
                response.getSprintIndexes().add(index++);
            }

            // Ids of epic rows already placed in this sprint section; an epic that appears in two
            // sprints gets a row in each.
            Set<Long> epicsAlreadyInSprint = epicsInSprint.get(sprint.getId());
            if (epicsAlreadyInSprint == null) {
                epicsAlreadyInSprint = new HashSet<>();
            }
            Long iweId = ISSUES_WITHOUT_EPIC_ID;
            // In tree mode, each non-closed sprint gets its own 'Issues without epics' header. The
            // plain -1 is marked as placed so that no other copy is added. The header's id becomes
            // createIdForRow(-1, sprintId), which epic-less rows below also take as their parent;
            // for example, sprint 5 gives -761995125 and the Backlog gives -1881365963625.
            if (!epicAsLabel && !"CLOSED".equals(sprint.getState())) {
                Row issuesWithoutEpicRow = createIssuesWithoutEpicRow();
                epicsAlreadyInSprint.add(issuesWithoutEpicRow.getId());
                iweId = createIdForRow(issuesWithoutEpicRow.getId(), sprint.getId());
                issuesWithoutEpicRow.setId(iweId);
                issuesWithoutEpicRow.setRealId(iweId);
                issuesWithoutEpicRow.setSprintId(sprint.getId());
                result.add(issuesWithoutEpicRow);
                index++;
            }

            // Rows of other sprints stay in table for their own sprint's pass; rows placed here
            // are removed from table.
            Iterator<Row> it = table.iterator();
            Set<Long> removedIssues = new HashSet<>();
            while (it.hasNext()) {
                Row row = it.next();
                Long rowSprintId = row.getSprintId();
                // Within this sprint, a row whose parent story was dropped earlier in the same
                // pass is skipped but left in table; this depends on the story coming before it in
                // table.
                if (sprint.getId().equals(rowSprintId) && removedIssues.contains(row.getParentStoryId())) {
                    continue;
                }
                if (sprint.getId().equals(rowSprintId)) {
                    // Outside a sprint in the ACTIVE state, and not on Kanban, resolved rows are
                    // dropped from table: any closed non-epic row, and a closed epic only when
                    // isChildlessEpic reports no children in this sprint. Their ids are kept so
                    // that their subtask rows are skipped too.
                    if (!("ACTIVE".equals(sprint.getState())) && row.isClosed() && !data.isKanbanBoard() && (row.getEpic() == null || (row.getEpic() != null && issueHelper.isChildlessEpic(row.getId(), table, sprint.getId())))) {
                        it.remove();
                        removedIssues.add(row.getId());
                        continue;
                    }
                } else {
                    continue;
                }

                Long rowId = row.getId();
                // An epic row is placed once per sprint; a later row with the same id stays in
                // table and is skipped.
                if (row.getEpic() != null) {
                    if (!epicsAlreadyInSprint.contains(rowId)) {
                        epicsAlreadyInSprint.add(rowId);
                        result.add(row);
                        index++;
                        it.remove();
                    }
                    continue;
                }

                Long parentEpicId = row.getParentEpicId();
                // In tree mode, a row whose epic is not yet in this sprint gets a copy of that
                // epic's row placed ahead of it; in closed sprints, rows with the pseudo-epic id
                // get none. When the epic is not in the table, its row is rebuilt through
                // createRow, which overwrites data's issue id.
                if (!epicAsLabel && !epicsAlreadyInSprint.contains(parentEpicId) && (parentEpicId != ISSUES_WITHOUT_EPIC_ID || !"CLOSED".equals(sprint.getState()))) {
                    Row epicRow = null;
                    if (epicRows.get(parentEpicId) != null) {
                        epicRow = epicRows.get(parentEpicId).copy();
                    } else {
                        data.setIssueId(parentEpicId);
                        epicRow = createRow(data, user);
                    }
                    // The copy's id is combined with the sprint id so that the same epic shown in
                    // several sprints has distinct row ids; its sprint id is the child row's.
                    epicRow.setId(createIdForRow(epicRow.getId(), sprint.getId()));
                    epicRow.setSprintId(rowSprintId);
                    result.add(epicRow);
                    index++;
                    epicsAlreadyInSprint.add(parentEpicId);
                }


                // Epic-less rows point to this sprint's 'Issues without epics' header; in label
                // mode or a closed sprint, iweId stays -1.
                if (parentEpicId == ISSUES_WITHOUT_EPIC_ID) {
                    row.setParentEpicId(iweId);
                }
                result.add(row);
                index++;
                it.remove();
            }
        }

        return result;
    }

    /**
     * Mixes a row id with a sprint id by multiplying each by 12345 and then multiplying the two
     * results, after the Backlog's -1 is first turned into -12345. The sign is then forced to
     * match the row id's, so pseudo-epic ids stay negative. Example: (-1, 5) gives -12345 × 61725
     * = -761995125; (-1, -1) gives -12345 × -152399025 = 1881365963625, which is flipped to
     * -1881365963625.
     */
    private long createIdForRow(Long rowId, Long sprintId) {
        int c = 12345;
        if (sprintId == -1) {
            sprintId = new Long(c);
            sprintId = sprintId * -1;
        }
        long id = rowId == null ? 10000 : rowId * c;
        long returnValue = id * (sprintId * c);
        if ((rowId < 0 && returnValue > 0) || (rowId > 0 && returnValue < 0)) {
            returnValue *= -1;
        }
        return returnValue;
    }

    /**
     * Maps epic rows in the table by id; the pseudo-epic id -1 always maps to a new 'Issues
     * without epics' row, replacing any row with id -1 collected from the table.
     */
    private Map<Long, Row> collectEpicRows(List<Row> table) {
        Map<Long, Row> epics = new HashMap<>();
        for (Row row : table) {
            if (row.getEpic() != null) {
                epics.put(row.getId(), row);
            }
        }
        epics.put(ISSUES_WITHOUT_EPIC_ID, createIssuesWithoutEpicRow());
        return epics;
    }

    /**
     * Returns a new row on every call, so callers can change its id without affecting other rows.
     */
    private Row createIssuesWithoutEpicRow() {
        Row mockEpicRow = new Row();
        mockEpicRow.setId(ISSUES_WITHOUT_EPIC_ID);
        mockEpicRow.setRealId(ISSUES_WITHOUT_EPIC_ID);
        mockEpicRow.setEpic("Issues without epics");
        mockEpicRow.setIssueType("Epic");
        return mockEpicRow;
    }

    /**
     * No state is set here; the Backlog is appended after sorting, so it is always the last
     * section visited.
     */
    private PlangleSprint createBacklogSprint() {
        PlangleSprint backlog = new PlangleSprint();
        backlog.setId(BACKLOG_SPRINT_ID);
        backlog.setName("Backlog");
        backlog.setSequence(Integer.MAX_VALUE);
        return backlog;
    }

    /**
     * Replaces each '<' with '&lt', without a trailing semicolon, and leaves null as null; for
     * example, 'a<b' becomes 'a&ltb'.
     */
    public static String escapeJavascript(String text) {
        if (text != null) {
            return text.replaceAll("<", "&lt");
        }
        return null;
    }
}
