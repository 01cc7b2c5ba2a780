// Part of the stand-in host: an issue of the in-memory Jira, as read from the data file or created.
package standin.host;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.ofbiz.core.entity.GenericValue;
import standin.host.JiraData.AttachmentData;
import standin.host.JiraData.CommentData;
import standin.host.JiraData.Constant;
import standin.host.JiraData.HistoryData;
import standin.host.JiraData.LinkData;
import standin.host.JiraData.ProjectData;
import standin.host.JiraData.User;

/**
 * People by user name; project by key; issue type, status, priority, resolution, security level,
 * versions and components by name; estimates in seconds; custom field values by field id in their
 * stored form (option and sprint ids, user names, numbers, text).
 */
public class IssueData implements MutableIssue {
    public Long id, originalEstimate, estimate, timeSpent, votes, watches;
    public String key, project, type, summary, description, environment, status, priority, resolution;
    public String reporter, assignee, creator, securityLevel;
    public Date created, updated, dueDate, resolutionDate;
    public List<String> fixVersions = new ArrayList<String>(), affectedVersions = new ArrayList<String>();
    public List<String> components = new ArrayList<String>(), labels = new ArrayList<String>();
    public Map<String, Object> customFields = new HashMap<String, Object>();
    public List<CommentData> comments = new ArrayList<CommentData>();
    public List<HistoryData> history = new ArrayList<HistoryData>();
    public List<AttachmentData> attachments = new ArrayList<AttachmentData>();
    /** In the file only: the parent's key (a sub-task link) and the outward links. */
    public String parent;
    public List<LinkData> links = new ArrayList<LinkData>();
    final Map<String, ModifiedValue> modified = new HashMap<String, ModifiedValue>();
    /** Set by a create or edit until the issue is stored: its history items, a new sub-task's parent id. */
    final List<ChangeItemBean> changes = new ArrayList<ChangeItemBean>();
    Long newParent;
    InMemoryJira jira;

    ProjectData projectData() {
        return jira.project(project);
    }

    private Collection<Version> versions(List<String> names) {
        List<Version> versions = new ArrayList<Version>();
        for (String name : names) {
            versions.add(jira.version(projectData(), name));
        }
        return versions;
    }

    private static String key(User user) {
        return user == null ? null : user.getKey();
    }

    private static String id(Constant constant) {
        return constant == null ? null : constant.id;
    }

    /** The issue's columns, as Jira's GenericValue holds them. */
    private Map<String, Object> fields() {
        Map<String, Object> f = new LinkedHashMap<String, Object>();
        f.put("id", id);
        f.put("key", key);
        f.put("number", getNumber());
        f.put("project", getProjectId());
        f.put("issuetype", getIssueTypeId());
        f.put("summary", summary);
        f.put("description", description);
        f.put("environment", environment);
        f.put("assignee", getAssigneeId());
        f.put("reporter", getReporterId());
        f.put("creator", getCreatorId());
        f.put("priority", id(getPriority()));
        f.put("status", getStatusId());
        f.put("resolution", getResolutionId());
        f.put("created", getCreated());
        f.put("updated", getUpdated());
        f.put("duedate", getDueDate());
        f.put("resolutiondate", getResolutionDate());
        f.put("votes", getVotes());
        f.put("watches", getWatches());
        f.put("timeoriginalestimate", originalEstimate);
        f.put("timeestimate", estimate);
        f.put("timespent", timeSpent);
        f.put("security", getSecurityLevelId());
        return f;
    }

    public GenericValue getGenericValue() {
        return new GenericValue(fields());
    }

    public Long getLong(String fieldName) {
        return (Long) fields().get(fieldName);
    }

    public String getString(String fieldName) {
        Object value = fields().get(fieldName);
        return value == null ? null : value.toString();
    }

    public Timestamp getTimestamp(String fieldName) {
        return (Timestamp) fields().get(fieldName);
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public Long getNumber() {
        return key == null ? null : Long.valueOf(key.substring(key.lastIndexOf('-') + 1));
    }

    public GenericValue getProject() {
        ProjectData p = projectData();
        return p == null ? null : JiraData.gv("id", p.id, "key", p.key, "name", p.name);
    }

    public Long getProjectId() {
        ProjectData p = projectData();
        return p == null ? null : p.id;
    }

    public Project getProjectObject() {
        return projectData();
    }

    public void setProjectObject(Project project) {
        modified.put("project", new ModifiedValue(getProjectObject(), project));
        this.project = project == null ? null : jira.project(project.getId()).key;
    }

    public IssueType getIssueType() {
        return jira.issueType(type);
    }

    public IssueType getIssueTypeObject() {
        return getIssueType();
    }

    public String getIssueTypeId() {
        IssueType t = getIssueType();
        return t == null ? null : t.getId();
    }

    public void setIssueTypeObject(IssueType issueType) {
        modified.put("issuetype", new ModifiedValue(getIssueType() == null ? null : getIssueType().getGenericValue(),
                issueType == null ? null : issueType.getGenericValue()));
        this.type = issueType == null ? null : issueType.getName();
    }

    public boolean isSubTask() {
        IssueType t = getIssueType();
        return t != null && t.isSubTask();
    }

    public String getSummary() {
        return summary;
    }

    public String getDescription() {
        return description;
    }

    public String getEnvironment() {
        return environment;
    }

    public JiraData.State getStatus() {
        return jira.constant(jira.data.statuses, status);
    }

    public JiraData.State getStatusObject() {
        return getStatus();
    }

    public String getStatusId() {
        return id(getStatus());
    }

    public JiraData.Prio getPriority() {
        return jira.constant(jira.data.priorities, priority);
    }

    public JiraData.Prio getPriorityObject() {
        return getPriority();
    }

    public JiraData.Res getResolution() {
        return jira.constant(jira.data.resolutions, resolution);
    }

    public JiraData.Res getResolutionObject() {
        return getResolution();
    }

    public String getResolutionId() {
        return id(getResolution());
    }

    public Timestamp getResolutionDate() {
        return JiraData.ts(resolutionDate);
    }

    public ApplicationUser getAssignee() {
        return jira.user(assignee);
    }

    public ApplicationUser getAssigneeUser() {
        return getAssignee();
    }

    public String getAssigneeId() {
        return key(jira.user(assignee));
    }

    public ApplicationUser getReporter() {
        return jira.user(reporter);
    }

    public ApplicationUser getReporterUser() {
        return getReporter();
    }

    public String getReporterId() {
        return key(jira.user(reporter));
    }

    public ApplicationUser getCreator() {
        return jira.user(creator != null ? creator : reporter);
    }

    public String getCreatorId() {
        return key(jira.user(creator != null ? creator : reporter));
    }

    public Timestamp getCreated() {
        return JiraData.ts(created);
    }

    public Timestamp getUpdated() {
        return JiraData.ts(updated != null ? updated : created);
    }

    public Timestamp getDueDate() {
        return JiraData.ts(dueDate);
    }

    public Long getOriginalEstimate() {
        return originalEstimate;
    }

    public Long getEstimate() {
        return estimate;
    }

    public Long getTimeSpent() {
        return timeSpent;
    }

    public Long getVotes() {
        return votes == null ? 0L : votes;
    }

    public Long getWatches() {
        return watches == null ? 0L : watches;
    }

    public GenericValue getSecurityLevel() {
        JiraData.Level level = jira.named(jira.data.securityLevels, securityLevel);
        return level == null ? null : JiraData.gv("id", level.id, "name", level.name);
    }

    public Long getSecurityLevelId() {
        JiraData.Level level = jira.named(jira.data.securityLevels, securityLevel);
        return level == null ? null : level.id;
    }

    public Collection<Version> getAffectedVersions() {
        return versions(affectedVersions);
    }

    public Collection<Version> getFixVersions() {
        return versions(fixVersions);
    }

    public Collection<ProjectComponent> getComponentObjects() {
        List<ProjectComponent> list = new ArrayList<ProjectComponent>();
        for (String name : components) {
            list.add(jira.named(projectData().components, name));
        }
        return list;
    }

    public Collection<ProjectComponent> getComponents() {
        return getComponentObjects();
    }

    public Set<Label> getLabels() {
        Set<Label> set = new LinkedHashSet<Label>();
        for (String label : labels) {
            set.add(new JiraData.LabelData(label));
        }
        return set;
    }

    public Collection<Attachment> getAttachments() {
        return new ArrayList<Attachment>(attachments);
    }

    public Object getCustomFieldValue(CustomField field) {
        return jira.field(field.getId()).value(this);
    }

    public IssueData getParentObject() {
        return id == null ? null : jira.linkedFrom(id, InMemoryJira.SUBTASK_LINK);
    }

    public Long getParentId() {
        IssueData p = getParentObject();
        return p == null ? null : p.id;
    }

    public GenericValue getParent() {
        IssueData p = getParentObject();
        return p == null ? null : p.getGenericValue();
    }

    public Collection<Issue> getSubTaskObjects() {
        return new ArrayList<Issue>(jira.linkedTo(id, InMemoryJira.SUBTASK_LINK));
    }

    public Collection<GenericValue> getSubTasks() {
        List<GenericValue> list = new ArrayList<GenericValue>();
        for (IssueData sub : jira.linkedTo(id, InMemoryJira.SUBTASK_LINK)) {
            list.add(sub.getGenericValue());
        }
        return list;
    }

    public Map<String, ModifiedValue> getModifiedFields() {
        return modified;
    }

    public boolean isCreated() {
        return id != null;
    }

    public boolean isEditable() {
        // Always true in this stub, whereas Jira decides this from the issue's current workflow
        // step, which can mark the issue as not editable.
        return true;
    }

    /** A custom field's value by its id, else the issue's column of that name. */
    public Object getExternalFieldValue(String fieldName) {
        FieldData field = jira.field(fieldName);
        return field != null ? field.value(this) : fields().get(fieldName);
    }

    public IssueRenderContext getIssueRenderContext() {
        return new IssueRenderContext() {
        };
    }

    /** Each issue runs in a workflow entry of its own, numbered as the issue. */
    public Long getWorkflowId() {
        return id;
    }

    /** A fresh copy, as Jira reads a new issue object each time; comments, history and attachments stay shared. */
    IssueData copy() {
        IssueData copy = new IssueData();
        copy.jira = jira;
        copy(this, copy);
        return copy;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void copy(IssueData from, IssueData to) {
        try {
            for (Field field : IssueData.class.getFields()) {
                Object value = field.get(from);
                boolean values = field.getGenericType() instanceof ParameterizedType
                        && ((ParameterizedType) field.getGenericType()).getActualTypeArguments()[0] == String.class;
                field.set(to, !values || value == null ? value : value instanceof Map ? new HashMap((Map) value) : new ArrayList((List) value));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Writes this issue's fields into the stored issue; an epic link set on it is linked now. */
    public void store() {
        IssueData stored = jira.issue(id);
        copy(this, stored);
        for (FieldData field : jira.fields("gh-epic-link")) {
            if (stored.customFields.containsKey(field.id)) {
                IssueData epic = jira.issue((String) stored.customFields.remove(field.id));
                customFields.remove(field.id);
                jira.relink(id, InMemoryJira.EPIC_LINK, epic == null ? null : epic.id);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Issue && id != null && id.equals(((Issue) o).getId());
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }
}
