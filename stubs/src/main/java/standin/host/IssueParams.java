// Part of the stand-in host: Jira's issue input parameters (field id to web-style values) and how create and edit write them into an issue.
package standin.host;

import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.fields.TimeTrackingSystemField;
import com.atlassian.jira.project.version.VersionImpl;
import com.atlassian.jira.user.ApplicationUser;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang.StringUtils;
import standin.host.JiraData.Named;
import standin.host.JiraData.ProjectData;
import standin.host.JiraData.User;

final class IssueParams implements IssueInputParameters {
    static final String ORIGINAL = "timetracking_originalestimate", REMAINING = "timetracking_remainingestimate";
    /** One part of a duration: a number and its unit (w, d, h, m; none: minutes). */
    private static final Pattern PART = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*([wdhm]?)\\s*");
    final Map<String, String[]> params;
    boolean applyDefaults;

    IssueParams(Map<String, String[]> params) {
        this.params = params != null ? params : new LinkedHashMap<String, String[]>();
    }

    /** The old or new estimates, in seconds, as Jira notes a change of the time tracking field. */
    static final class Time implements TimeTrackingSystemField.TimeTrackingValue {
        final Long original, remaining;

        Time(Long original, Long remaining) {
            this.original = original;
            this.remaining = remaining;
        }

        public Long getOriginalEstimate() {
            return original;
        }

        public Long getRemainingEstimate() {
            return remaining;
        }
    }

    private IssueParams put(String field, String... values) {
        params.put(field, values);
        return this;
    }

    private static String[] ids(Long... ids) {
        List<String> values = new ArrayList<String>();
        for (int i = 0; ids != null && i < ids.length; i++) {
            values.add(ids[i] == null ? null : ids[i].toString());
        }
        return values.toArray(new String[values.size()]);
    }

    public IssueInputParameters setProjectId(Long projectId) {
        return put("pid", ids(projectId));
    }

    public IssueInputParameters setIssueTypeId(String issueTypeId) {
        return put("issuetype", issueTypeId);
    }

    public IssueInputParameters setSummary(String summary) {
        return put("summary", summary);
    }

    public IssueInputParameters setDescription(String description) {
        return put("description", description);
    }

    public IssueInputParameters setReporterId(String reporterId) {
        return put("reporter", reporterId);
    }

    public IssueInputParameters setAssigneeId(String assigneeId) {
        return put("assignee", assigneeId);
    }

    public IssueInputParameters setEnvironment(String environment) {
        return put("environment", environment);
    }

    public IssueInputParameters setPriorityId(String priorityId) {
        return put("priority", priorityId);
    }

    public IssueInputParameters setDueDate(String dueDate) {
        return put("duedate", dueDate);
    }

    public IssueInputParameters setComponentIds(Long... componentIds) {
        return put("components", ids(componentIds));
    }

    public IssueInputParameters setSecurityLevelId(Long securityLevelId) {
        return put("security", ids(securityLevelId));
    }

    public IssueInputParameters setAffectedVersionIds(Long... affectedVersionIds) {
        return put("versions", ids(affectedVersionIds));
    }

    public IssueInputParameters setFixVersionIds(Long... fixVersionIds) {
        return put("fixVersions", ids(fixVersionIds));
    }

    public IssueInputParameters setOriginalEstimate(String originalEstimate) {
        return put(ORIGINAL, originalEstimate);
    }

    public IssueInputParameters setRemainingEstimate(String remainingEstimate) {
        return put(REMAINING, remainingEstimate);
    }

    public IssueInputParameters setOriginalAndRemainingEstimate(String originalEstimate, String remainingEstimate) {
        return put(ORIGINAL, originalEstimate).put(REMAINING, remainingEstimate);
    }

    /** As Jira: in minutes. */
    public IssueInputParameters setOriginalAndRemainingEstimate(Long originalEstimate, Long remainingEstimate) {
        return put(ORIGINAL, ids(originalEstimate)).put(REMAINING, ids(remainingEstimate));
    }

    public IssueInputParameters addCustomFieldValue(String customFieldId, String... values) {
        return put(customFieldId, values);
    }

    /** Every field is on every screen here. */
    public IssueInputParameters setSkipScreenCheck(boolean skipScreenCheck) {
        return this;
    }

    public IssueInputParameters setApplyDefaultValuesWhenParameterNotProvided(boolean applyDefaults) {
        this.applyDefaults = applyDefaults;
        return this;
    }

    public Map<String, String[]> getActionParameters() {
        return params;
    }

    /** The field's values given, trimmed, empty ones left out. */
    private List<String> all(String field) {
        List<String> values = new ArrayList<String>();
        for (String value : params.get(field) == null ? new String[0] : params.get(field)) {
            if (value != null && !value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    /** The field's first value; null when not given or empty. */
    private String one(String field) {
        List<String> values = all(field);
        return values.isEmpty() ? null : values.get(0);
    }

    private static Long number(String text) {
        try {
            return text == null ? null : Long.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** A number in English or in a decimal-comma locale: 1,234.5 and 2,5 read as 1234.5 and 2.5. */
    private static String decimal(String text) {
        return text.contains(".") ? text.replace(",", "") : text.replace(',', '.');
    }

    private static Date date(String text, String pattern) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
        format.setLenient(false);
        return text == null ? null : format.parse(text);
    }

    /** Seconds of a duration such as 2h, 1w 2d, 1.5h or 90 (minutes), by the data's hours a day and days a week. */
    private static Long seconds(InMemoryJira jira, String text, String what) {
        if (text == null) {
            return null;
        }
        double day = 3600 * Double.parseDouble(jira.data.properties.get("jira.timetracking.hours.per.day"));
        double week = day * Double.parseDouble(jira.data.properties.get("jira.timetracking.days.per.week"));
        String duration = decimal(text.toLowerCase(Locale.ENGLISH));
        Matcher part = PART.matcher(duration);
        double seconds = 0;
        int end = 0;
        while (part.find() && part.start() == end) {
            String unit = part.group(2);
            seconds += Double.parseDouble(part.group(1)) * (unit.equals("w") ? week : unit.equals("d") ? day : unit.equals("h") ? 3600 : 60);
            end = part.end();
        }
        if (end == 0 || end < duration.length()) {
            throw new IllegalArgumentException("The " + what + " specified is not valid.");
        }
        return Math.round(seconds);
    }

    /** Notes a field's change: old and new value among the issue's modified fields, and a history item. */
    private static void note(InMemoryJira jira, IssueData issue, String field, String historyName, Object old, Object now) {
        if (!StringUtils.equals(InMemoryJira.text(old), InMemoryJira.text(now))) {
            issue.modified.put(field, new ModifiedValue(old, now));
            issue.changes.add(jira.item(historyName, empty(old) ? null : old, empty(now) ? null : now));
        }
    }

    private static boolean empty(Object value) {
        return value instanceof Collection && ((Collection<?>) value).isEmpty();
    }

    private static <T extends Named> T byId(List<T> list, String id) {
        for (T each : list) {
            if (each.id.toString().equals(id)) {
                return each;
            }
        }
        return null;
    }

    /**
     * Writes the given fields into the issue as Jira's create and edit do: each change noted, each bad value under
     * its field id in errors. On create the project comes first and fields not given get Jira's defaults.
     */
    void apply(InMemoryJira jira, IssueData issue, ApplicationUser user, Map<String, String> errors, boolean create) {
        if (create) {
            ProjectData project = jira.project(number(one("pid")));
            if (project == null) {
                errors.put("pid", "You must specify a valid project.");
                return;
            }
            issue.project = project.key;
        }
        ProjectData project = issue.projectData();
        if (create || params.containsKey("issuetype")) {
            JiraData.Type type = jira.issueType(one("issuetype"));
            if (type == null || !project.getIssueTypes().contains(type) || !create && type.isSubTask() != issue.isSubTask()) {
                errors.put("issuetype", "The issue type selected is invalid.");
            } else if (type != issue.getIssueType()) {
                issue.changes.add(jira.item("issuetype", issue.getIssueType(), type));
                issue.setIssueTypeObject(type);
            }
        }
        if (params.containsKey("summary")) {
            note(jira, issue, "summary", "summary", issue.summary, one("summary"));
            issue.summary = one("summary");
        }
        if (issue.summary == null || issue.summary.length() > 255) {
            errors.put("summary", issue.summary == null ? "You must specify a summary of the issue." : "Summary must be less than 255 characters.");
        }
        if (params.containsKey("description")) {
            note(jira, issue, "description", "description", issue.description, one("description"));
            issue.description = one("description");
        }
        if (params.containsKey("environment")) {
            note(jira, issue, "environment", "environment", issue.environment, one("environment"));
            issue.environment = one("environment");
        }
        if (create || params.containsKey("reporter")) {
            String name = params.containsKey("reporter") ? one("reporter") : user == null ? null : user.getName();
            User reporter = jira.user(name);
            if (reporter == null) {
                errors.put("reporter", name == null ? "You must specify a reporter." : "The reporter specified is not a user.");
            } else {
                note(jira, issue, "reporter", "reporter", issue.getReporter(), reporter);
                issue.reporter = reporter.name;
            }
        }
        if (create || params.containsKey("assignee")) {
            String name = params.containsKey("assignee") ? one("assignee") : "-1";
            // -1: automatic, the project's default assignee
            name = "-1".equals(name) ? project.getAssigneeType() == 2 ? project.lead : null : name;
            User assignee = jira.user(name);
            if (name != null && assignee == null) {
                errors.put("assignee", "User '" + name + "' does not exist.");
            } else if (assignee == null && !"true".equals(jira.data.properties.get("jira.option.allowunassigned"))) {
                errors.put("assignee", "Issues must be assigned.");
            } else {
                note(jira, issue, "assignee", "assignee", issue.getAssignee(), assignee);
                issue.assignee = assignee == null ? null : assignee.name;
            }
        }
        if (params.containsKey("priority") || create && applyDefaults) {
            String id = params.containsKey("priority") ? one("priority") : jira.data.properties.get("jira.constant.default.priority");
            JiraData.Prio priority = jira.constant(jira.data.priorities, id);
            if (id != null && priority == null) {
                errors.put("priority", "The priority selected is invalid.");
            } else {
                note(jira, issue, "priority", "priority", issue.getPriority(), priority);
                issue.priority = priority == null ? null : priority.name;
            }
        }
        if (params.containsKey("duedate")) {
            try {
                // The due date is read only in the fixed English pattern d/MMM/yy, which is Jira's
                // default, whereas Jira uses the configured date picker format and the user's
                // locale.
                Date due = date(one("duedate"), "d/MMM/yy");
                note(jira, issue, "duedate", "duedate", issue.getDueDate(), JiraData.ts(due));
                issue.dueDate = due;
            } catch (ParseException e) {
                errors.put("duedate", "You did not enter a valid date. Please enter the date in the format \"d/MMM/yy\".");
            }
        }
        if (params.containsKey("components")) {
            List<String> names = new ArrayList<String>();
            for (String id : all("components")) {
                JiraData.Component component = byId(project.components, id);
                if (component == null) {
                    errors.put("components", "Component with id '" + id + "' does not exist.");
                } else {
                    names.add(component.name);
                }
            }
            Object old = issue.getComponentObjects();
            issue.components = names;
            note(jira, issue, "components", "Component", old, issue.getComponentObjects());
        }
        for (String field : new String[] {"versions", "fixVersions"}) {
            if (params.containsKey(field)) {
                List<String> names = new ArrayList<String>();
                for (String id : all(field)) {
                    VersionImpl version = null;
                    for (VersionImpl each : project.versionObjects) {
                        version = each.getId().toString().equals(id) ? each : version;
                    }
                    if (version == null) {
                        errors.put(field, "Version with id '" + id + "' does not exist.");
                    } else {
                        names.add(version.getName());
                    }
                }
                boolean fix = field.equals("fixVersions");
                Object old = fix ? issue.getFixVersions() : issue.getAffectedVersions();
                if (fix) {
                    issue.fixVersions = names;
                } else {
                    issue.affectedVersions = names;
                }
                note(jira, issue, field, fix ? "Fix Version" : "Version", old, fix ? issue.getFixVersions() : issue.getAffectedVersions());
            }
        }
        if (params.containsKey("security")) {
            JiraData.Level level = byId(jira.data.securityLevels, one("security"));
            if (one("security") != null && level == null) {
                errors.put("security", "Security level with id '" + one("security") + "' does not exist.");
            } else {
                note(jira, issue, "security", "security", jira.named(jira.data.securityLevels, issue.securityLevel), level);
                issue.securityLevel = level == null ? null : level.name;
            }
        }
        if (params.containsKey(ORIGINAL) || params.containsKey(REMAINING)) {
            try {
                Long original = params.containsKey(ORIGINAL) ? seconds(jira, one(ORIGINAL), "original estimate") : issue.originalEstimate;
                Long remaining = params.containsKey(REMAINING) ? seconds(jira, one(REMAINING), "remaining estimate") : issue.estimate;
                // As Jira: while no work is logged, a new original estimate given alone is the remaining estimate too.
                if (!params.containsKey(REMAINING) && (issue.timeSpent == null || issue.timeSpent == 0)) {
                    remaining = original;
                }
                Time old = new Time(issue.originalEstimate, issue.estimate);
                if (!Objects.equals(original, old.original)) {
                    issue.changes.add(jira.item("timeoriginalestimate", old.original, original));
                }
                if (!Objects.equals(remaining, old.remaining)) {
                    issue.changes.add(jira.item("timeestimate", old.remaining, remaining));
                }
                if (!Objects.equals(original, old.original) || !Objects.equals(remaining, old.remaining)) {
                    issue.modified.put("timetracking", new ModifiedValue(old, new Time(original, remaining)));
                    issue.originalEstimate = original;
                    issue.estimate = remaining;
                }
            } catch (IllegalArgumentException e) {
                errors.put("timetracking", e.getMessage());
            }
        }
        for (String id : new ArrayList<String>(params.keySet())) {
            FieldData field = jira.field(id);
            if (field != null && field.isShown(issue) && !field.kind().equals("gh-lexo-rank")) {
                try {
                    custom(jira, issue, field, all(id));
                } catch (IllegalArgumentException e) {
                    errors.put(id, e.getMessage());
                }
            }
        }
        for (FieldData field : jira.fields("gh-epic-label")) {
            // Jira Software's epic name is required on epics.
            if (field.isShown(issue) && (create || params.containsKey(field.id))
                    && issue.customFields.get(field.id) == null) {
                errors.put(field.id, field.name + " is required.");
            }
        }
    }

    private static IllegalArgumentException invalid(FieldData field, String value) {
        return new IllegalArgumentException("Invalid value '" + value + "' passed for customfield '" + field.name + "'.");
    }

    private static Long option(FieldData field, String id) {
        for (JiraData.OptionData option : field.options) {
            if (option.id.toString().equals(id)) {
                return option.id;
            }
        }
        throw invalid(field, id);
    }

    /** A custom field's values in its stored form; the epic link as the epic's key, linked when the issue is stored. */
    private static void custom(InMemoryJira jira, IssueData issue, FieldData field, List<String> values) {
        String kind = field.kind(), first = values.isEmpty() ? null : values.get(0);
        Object old = field.value(issue), raw = first;
        if (kind.equals("gh-epic-link")) {
            IssueData epic = first == null ? null : jira.issue(first.replaceFirst("^key:", ""));
            List<FieldData> epicNames = jira.fields("gh-epic-label");
            FieldData epicName = epicNames.isEmpty() ? null : epicNames.get(epicNames.size() - 1);
            if (first != null && (epic == null || epicName != null && !epicName.isShown(epic))) {
                throw invalid(field, first);
            }
            issue.customFields.put(field.id, epic == null ? "" : epic.key);
            note(jira, issue, field.id, field.name, old, epic);
            return;
        }
        List<Object> list = new ArrayList<Object>();
        if (first == null || kind.matches("select|radiobuttons|gh-epic-status") && first.equals("-1")) {
            raw = null;
        } else if (kind.matches("select|radiobuttons|gh-epic-status")) {
            raw = option(field, first);
        } else if (kind.matches("multiselect|multicheckboxes")) {
            for (String value : values) {
                list.add(option(field, value));
            }
            raw = list;
        } else if (kind.equals("gh-sprint")) {
            for (String value : values) {
                if (number(value) == null || jira.sprint(number(value)) == null) {
                    throw invalid(field, value);
                }
                list.add(number(value));
            }
            raw = list;
        } else if (kind.equals("labels")) {
            for (String value : values) {
                list.addAll(java.util.Arrays.asList(value.split("\\s+")));
            }
            raw = list;
        } else if (kind.equals("float")) {
            try {
                raw = Double.valueOf(decimal(first));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("'" + first + "' is an invalid number");
            }
        } else if (kind.equals("datepicker") || kind.equals("datetime")) {
            // Custom date and date-time values are read only in these fixed English patterns,
            // which are Jira's defaults, whereas Jira uses the configured date picker and
            // date-time picker formats.
            String pattern = kind.equals("datepicker") ? "d/MMM/yy" : "dd/MMM/yy h:mm a";
            try {
                raw = date(first, pattern).getTime();
            } catch (ParseException e) {
                throw new IllegalArgumentException("Invalid date format. Please enter the date in the format \"" + pattern + "\".");
            }
        } else if (kind.equals("userpicker")) {
            if (jira.user(first) == null) {
                throw invalid(field, first);
            }
            raw = jira.user(first).name;
        } else {
            raw = StringUtils.join(values, ",");
        }
        if (raw == null) {
            issue.customFields.remove(field.id);
        } else {
            issue.customFields.put(field.id, raw);
        }
        note(jira, issue, field.id, field.name, old, field.value(issue));
    }
}
