// Part of the stand-in host: the in-memory Jira's fields, options, field layout, issue navigator columns and screens.
package standin.host;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.OrderableField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayout;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayout;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreen;
import com.atlassian.jira.issue.fields.screen.FieldScreenManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderLayoutItem;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderTab;
import com.atlassian.jira.issue.fields.screen.FieldScreenRenderer;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.operation.IssueOperation;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.jql.context.QueryContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.JiraDurationUtils;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import standin.host.JiraData.LinkData;
import standin.host.JiraData.OptionData;

/**
 * Answers Jira's field, option, layout, column and screen lookups from the in-memory data of the
 * InMemoryJira it was built with, where Jira reads stored configurations. Every issue gets one
 * field layout and one screen tab, and every user and filter gets the same default navigator
 * columns. System fields come from the SYSTEM table, parsed once in the constructor. Custom fields
 * and their options live in the shared data, so a field created here is seen by every later
 * lookup.
 */
final class JiraFields implements CustomFieldManager, OptionsManager, FieldManager, FieldLayoutManager, ColumnLayoutManager,
        FieldScreenManager, FieldScreenRendererFactory {
    /** Jira's system fields that the issue navigator shows: id, name, column heading key (issue.column.heading.<id> when empty), o when on screens. */
    private static final String[] SYSTEM = {"issuetype|Issue Type||o", "issuekey|Key|", "summary|Summary||o", "assignee|Assignee||o",
        "reporter|Reporter||o", "priority|Priority||o", "status|Status|", "resolution|Resolution|", "created|Created|", "updated|Updated|",
        "duedate|Due Date||o", "versions|Affects Version/s|issue.column.heading.affectsversions|o", "components|Component/s||o",
        "creator|Creator|", "description|Description||o", "environment|Environment||o",
        "fixVersions|Fix Version/s|issue.column.heading.fixversions|o", "thumbnail|Images|", "labels|Labels||o", "lastViewed|Last Viewed|",
        "issuelinks|Linked Issues|", "timeoriginalestimate|Original Estimate|common.concepts.original.estimate",
        "progress|Progress|common.concepts.progress.bar", "project|Project|",
        "timeestimate|Remaining Estimate|common.concepts.remaining.estimate", "resolutiondate|Resolved|issue.column.heading.resolution.date",
        "security|Security Level|issue.column.heading.securitylevel|o", "subtasks|Sub-Tasks|", "timespent|Time Spent|common.concepts.time.spent",
        "votes|Votes|issue.column.heading.vote", "watches|Watchers|issue.column.heading.watch", "workratio|Work Ratio|",
        "aggregatetimeoriginalestimate|Σ Original Estimate|common.concepts.aggregate.original.estimate",
        "aggregateprogress|Σ Progress|common.concepts.aggregate.progress.bar",
        "aggregatetimeestimate|Σ Remaining Estimate|common.concepts.aggregate.remaining.estimate",
        "aggregatetimespent|Σ Time Spent|common.concepts.aggregate.time.spent"};
    /** The issue navigator's default columns. */
    private static final List<String> COLUMNS = Arrays.asList("issuetype", "issuekey", "summary", "assignee", "reporter", "priority",
            "status", "resolution", "created", "updated", "duedate");
    /** The searcher Jira offers first for each custom field type. */
    private static final String[] SEARCHERS = {"select=multiselectsearcher", "multiselect=multiselectsearcher",
        "multicheckboxes=multiselectsearcher", "radiobuttons=multiselectsearcher", "float=exactnumber", "textfield=textsearcher",
        "textarea=textsearcher", "datepicker=daterange", "datetime=datetimerange", "labels=labelsearcher", "userpicker=userpickergroupsearcher"};

    private final InMemoryJira jira;
    private final JiraDurationUtils durations;
    private final List<SystemField> system = new ArrayList<SystemField>();

    JiraFields(InMemoryJira jira) {
        this.jira = jira;
        this.durations = new JiraConfig(jira);
        for (String row : SYSTEM) {
            String[] cells = row.split("\\|", -1);
            system.add(new SystemField(cells[0], cells[1], cells[2].isEmpty() ? "issue.column.heading." + cells[0].toLowerCase() : cells[2],
                    cells.length > 3));
        }
    }

    final class SystemField implements NavigableField, OrderableField {
        final String id, name, headingKey;
        final boolean onScreens;

        SystemField(String id, String name, String headingKey, boolean onScreens) {
            this.id = id;
            this.name = name;
            this.headingKey = headingKey;
            this.onScreens = onScreens;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getNameKey() {
            // Returns the display name, where Jira's fields give an i18n key here.
            return name;
        }

        public String getColumnHeadingKey() {
            return headingKey;
        }

        /** The field's value as plain HTML: names, keys, dates and durations as the issue navigator shows them. */
        public String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map displayParams, Issue issue) {
            return InMemoryJira.html(value(issue));
        }

        private Object value(Issue issue) {
            boolean aggregate = id.startsWith("aggregate");
            if (id.endsWith("estimate") || id.endsWith("timespent")) {
                return duration(total(issue, id.replace("aggregate", ""), aggregate));
            }
            switch (id) {
                case "issuekey": return issue.getKey();
                case "issuetype": return issue.getIssueTypeObject();
                case "summary": return issue.getSummary();
                case "description": return issue.getDescription();
                case "environment": return issue.getEnvironment();
                case "assignee": return issue.getAssignee();
                case "reporter": return issue.getReporter();
                case "creator": return issue.getCreator();
                case "priority": return issue.getPriorityObject();
                case "status": return issue.getStatusObject();
                case "resolution": return issue.getResolutionObject() == null ? "Unresolved" : issue.getResolutionObject();
                case "created": case "updated": case "resolutiondate": return date(issue.getTimestamp(id), "dd/MMM/yy h:mm a");
                case "duedate": return date(issue.getDueDate(), "dd/MMM/yy");
                case "versions": return issue.getAffectedVersions();
                case "fixVersions": return issue.getFixVersions();
                case "components": return issue.getComponentObjects();
                case "labels": return issue.getLabels();
                case "project": return issue.getProjectObject().getName();
                case "security": return issue.getSecurityLevel() == null ? null : issue.getSecurityLevel().getString("name");
                case "subtasks": return issue.getSubTaskObjects();
                case "issuelinks": return linked(issue);
                case "votes": return issue.getVotes();
                case "watches": return issue.getWatches();
                case "progress": case "aggregateprogress":
                    Long spent = total(issue, "timespent", aggregate), left = total(issue, "timeestimate", aggregate);
                    long all = (spent == null ? 0 : spent) + (left == null ? 0 : left);
                    return all == 0 ? null : (spent == null ? 0 : spent) * 100 / all + "%";
                case "workratio":
                    Long worked = total(issue, "timespent", false), original = issue.getOriginalEstimate();
                    return original == null || original == 0 ? null : (worked == null ? 0 : worked) * 100 / original + "%";
                default: return null; // thumbnail, lastViewed: nothing kept to show
            }
        }

        public boolean isShown(Issue issue) {
            // Every system field counts as shown here, where Jira's fields can decide per issue,
            // for example by global settings such as time tracking.
            return true;
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /** A time field of the issue, with its sub-tasks' when aggregate; null when none has a value. */
    private static Long total(Issue issue, String field, boolean aggregate) {
        List<Issue> issues = new ArrayList<Issue>(Collections.singleton(issue));
        if (aggregate) {
            issues.addAll(issue.getSubTaskObjects());
        }
        Long total = null;
        for (Issue each : issues) {
            Long value = each.getLong(field);
            if (value != null) {
                total = (total == null ? 0 : total) + value;
            }
        }
        return total;
    }

    private String duration(Long seconds) {
        return durations.getFormattedDuration(seconds);
    }

    private static String date(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern, Locale.ENGLISH).format(date);
    }

    /** The keys of the issues linked to this one by other than sub-task and epic links. */
    private List<Issue> linked(Issue issue) {
        List<Issue> linked = new ArrayList<Issue>();
        for (LinkData link : jira.links) {
            if (!jira.linkType(link.typeId).isSystem() && (link.sourceId.equals(issue.getId()) || link.destinationId.equals(issue.getId()))) {
                linked.add(link.sourceId.equals(issue.getId()) ? link.getDestinationObject() : link.getSourceObject());
            }
        }
        return linked;
    }

    /** One field's place in the field layout, on a screen tab and among the navigator columns. */
    private static final class Item implements FieldLayoutItem, FieldScreenRenderLayoutItem, ColumnLayoutItem {
        final NavigableField field;
        final int position;

        Item(NavigableField field, int position) {
            this.field = field;
            this.position = position;
        }

        public OrderableField getOrderableField() {
            return (OrderableField) field;
        }

        /** As Jira's default field configuration, with Jira Software's required epic name. */
        public boolean isRequired() {
            return field.getId().equals("summary") || field.getId().equals("issuetype")
                    || field instanceof FieldData && ((FieldData) field).kind().equals("gh-epic-label");
        }

        public FieldLayoutItem getFieldLayoutItem() {
            return this;
        }

        public NavigableField getNavigableField() {
            return field;
        }

        public int getPosition() {
            return position;
        }

        public String getColumnHeadingKey() {
            return field.getColumnHeadingKey();
        }
    }

    private static final class OptionList extends ArrayList<Option> implements Options {
        OptionList(Collection<OptionData> options) {
            super(options);
        }

        /** No cascading options: every option is a root option. */
        public List<Option> getRootOptions() {
            return this;
        }
    }

    public CustomField getCustomFieldObject(String id) {
        return jira.field(id);
    }

    public CustomField getCustomFieldObjectByName(String name) {
        for (FieldData field : jira.data.customFields) {
            if (field.name.equals(name)) {
                return field;
            }
        }
        return null;
    }

    public List<CustomField> getCustomFieldObjects() {
        return new ArrayList<CustomField>(jira.data.customFields);
    }

    public boolean exists(String id) {
        return jira.field(id) != null;
    }

    public CustomFieldType getCustomFieldType(String key) {
        return key == null ? null : new FieldData.Key(key);
    }

    public List<CustomFieldSearcher> getCustomFieldSearchers(CustomFieldType customFieldType) {
        Set<CustomFieldSearcher> searchers = new LinkedHashSet<CustomFieldSearcher>();
        String key = customFieldType.getKey();
        for (String pair : SEARCHERS) {
            // Searchers come from a fixed table matched on the end of the type key, plus those of
            // stored fields of the same type, where Jira lists the searchers its plugins declare
            // valid for the type.
            if (key.endsWith(":" + pair.substring(0, pair.indexOf('=')))) {
                searchers.add(new FieldData.Key(pair.substring(pair.indexOf('=') + 1)));
            }
        }
        for (FieldData field : jira.data.customFields) {
            if (field.type.equals(key) && field.searcher != null) {
                searchers.add(new FieldData.Key(field.searcher));
            }
        }
        return new ArrayList<CustomFieldSearcher>(searchers);
    }

    /** Every field is in the global context; the issue types restrict it (none: all types). */
    public CustomField createCustomField(String fieldName, String description, CustomFieldType fieldType, CustomFieldSearcher customFieldSearcher,
            List<JiraContextNode> contexts, List<GenericValue> issueTypes) throws GenericEntityException {
        if (fieldName == null || fieldType == null) {
            throw new GenericEntityException("A custom field needs a name and a type");
        }
        FieldData field = new FieldData();
        field.jira = jira;
        field.id = "customfield_" + jira.nextId();
        field.name = fieldName;
        field.description = description;
        field.type = fieldType.getKey();
        field.searcher = customFieldSearcher == null ? null : customFieldSearcher.getDescriptor().getKey();
        field.options = new CopyOnWriteArrayList<OptionData>();
        for (GenericValue type : issueTypes) {
            if (type != null) {
                field.issueTypes.add(jira.issueType(type.getString("id")).name);
            }
        }
        jira.data.customFields.add(field);
        return field;
    }

    public Options getOptions(FieldConfig fieldConfig) {
        List<OptionData> options = new ArrayList<OptionData>(((FieldData) fieldConfig).options);
        Collections.sort(options, new Comparator<OptionData>() {
            public int compare(OptionData a, OptionData b) {
                return a.sequence.compareTo(b.sequence);
            }
        });
        return new OptionList(options);
    }

    public Option createOption(FieldConfig fieldConfig, Long parentOptionId, Long sequence, String value) {
        FieldData field = (FieldData) fieldConfig;
        // The parent option id is ignored, so no cascading child option is made, unlike Jira,
        // which creates the option under that parent.
        OptionData option = new OptionData();
        option.id = jira.nextId();
        option.sequence = sequence != null ? sequence : field.options.size() + 1;
        option.value = value;
        field.options.add(option);
        return option;
    }

    public NavigableField getNavigableField(String id) {
        for (SystemField field : system) {
            if (field.id.equals(id)) {
                return field;
            }
        }
        return jira.field(id);
    }

    public Set<NavigableField> getAllAvailableNavigableFields() {
        Set<NavigableField> fields = new LinkedHashSet<NavigableField>(system);
        fields.addAll(jira.data.customFields);
        return fields;
    }

    public Set<NavigableField> getAvailableNavigableFields(ApplicationUser user) {
        // The user is ignored here, where Jira leaves out fields the user may not see.
        return getAllAvailableNavigableFields();
    }

    public Set<NavigableField> getAvailableNavigableFieldsWithScope(ApplicationUser user) {
        return getAllAvailableNavigableFields();
    }

    public Set<NavigableField> getAvailableNavigableFieldsWithScope(ApplicationUser user, QueryContext queryContext) {
        // Neither the user nor the query context narrows the set here, unlike Jira, which keeps
        // only the fields in the context's scope.
        return getAllAvailableNavigableFields();
    }

    /** One field configuration for every issue: the fields on screens and the custom fields. */
    public FieldLayout getFieldLayout(Issue issue) {
        // The issue is ignored, where Jira picks the layout from the field configuration scheme of
        // the issue's project and type.
        return new FieldLayout() {
            public FieldLayoutItem getFieldLayoutItem(String fieldId) {
                NavigableField field = getNavigableField(fieldId);
                return onScreens(field) ? new Item(field, 0) : null;
            }
        };
    }

    /** Custom fields and the system fields that screens hold. */
    private static boolean onScreens(NavigableField field) {
        return field instanceof FieldData || field != null && ((SystemField) field).onScreens;
    }

    /** No stored column layouts: every user and filter shows the default columns. */
    private ColumnLayout columns() {
        return new ColumnLayout() {
            public List<ColumnLayoutItem> getAllVisibleColumnLayoutItems(ApplicationUser user) {
                List<ColumnLayoutItem> items = new ArrayList<ColumnLayoutItem>();
                for (String id : COLUMNS) {
                    items.add(new Item(getNavigableField(id), items.size()));
                }
                return items;
            }
        };
    }

    public ColumnLayout getColumnLayout(ApplicationUser user) {
        // Saved columns are not kept here, where Jira returns a user's or filter's own columns
        // when there are any.
        return columns();
    }

    public ColumnLayout getColumnLayout(ApplicationUser user, SearchRequest searchRequest) {
        return columns();
    }

    public ColumnLayout getDefaultColumnLayout(ApplicationUser user) {
        return columns();
    }

    public ColumnLayout getEditableDefaultColumnLayout() {
        return columns();
    }

    public Collection<FieldScreen> getFieldScreens() {
        // Always throws here, where Jira's FieldScreenManager returns the stored screens.
        throw new UnsupportedOperationException("not in the stand-in yet");
    }

    /** One tab with every field on screens and every custom field for the issue's type. */
    public FieldScreenRenderer getFieldScreenRenderer(final Issue issue, IssueOperation issueOperation) {
        // The operation is ignored, where Jira takes the screen that the issue's screen scheme
        // assigns to it.
        final List<FieldScreenRenderLayoutItem> items = new ArrayList<FieldScreenRenderLayoutItem>();
        for (NavigableField field : getAllAvailableNavigableFields()) {
            if (onScreens(field) && ((OrderableField) field).isShown(issue)) {
                items.add(new Item(field, 0));
            }
        }
        final FieldScreenRenderTab tab = new FieldScreenRenderTab() {
            public List<FieldScreenRenderLayoutItem> getFieldScreenRenderLayoutItemsForProcessing() {
                return items;
            }
        };
        return new FieldScreenRenderer() {
            public List<FieldScreenRenderTab> getFieldScreenRenderTabs() {
                return Collections.singletonList(tab);
            }
        };
    }
}
