/*
 * Wraps an existing Jira issue and forwards every Issue method to it unchanged, while adding an
 * epic id and a story id that the caller supplies when building it. The two extra ids are only
 * stored here, never read from or written to the wrapped issue, so they live only as long as this
 * object. Equality, hashing and store() all go straight to the wrapped issue, so the wrapper acts
 * as that issue everywhere an Issue is expected.
 */
package com.obsabex.jira.simplanner.pojo;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.attachment.Attachment;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.renderer.IssueRenderContext;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.Label;
import com.atlassian.jira.issue.priority.Priority;
import com.atlassian.jira.issue.resolution.Resolution;
import com.atlassian.jira.issue.status.Status;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

/**
 * Satisfies both Issue and IssueWParentIds, so one object can go to Jira APIs as a plain issue and
 * to planner code that needs the parent ids.
 */
public class Jira7IssueWithParentIds implements Issue, IssueWParentIds {
    /**
     * The delegate for all Issue methods; the constructor does not check it, so a null here
     * surfaces as a NullPointerException on the first forwarded call.
     */
    private final Issue issue;
    /**
     * Supplied by the caller and kept as given, null included; nothing here derives it from the
     * wrapped issue's own parent or links.
     */
    private final Long parentEpicId;
    private final Long parentStoryId;

    /**
     * Stores the three arguments as they are, with no lookup or validation, so the caller is
     * responsible for the ids matching the issue.
     */
    public Jira7IssueWithParentIds(final Issue issue, final Long parentEpicId, final Long parentStoryId) {
        this.issue = issue;
        this.parentEpicId = parentEpicId;
        this.parentStoryId = parentStoryId;
    }

    @Override
    public Long getParentEpicId() {
        return parentEpicId;
    }

    @Override
    public Long getParentStoryId() {
        return parentStoryId;
    }

    @Override
    public boolean equals(final Object other) {
        return issue.equals(other);
    }

    /**
     * From here on each method only forwards to the wrapped issue and returns its result
     * untouched, with no caching or copying in this class.
     */
    @Override
    public Collection<Version> getAffectedVersions() {
        return issue.getAffectedVersions();
    }

    @Override
    public ApplicationUser getAssignee() {
        return issue.getAssignee();
    }

    @Override
    public String getAssigneeId() {
        return issue.getAssigneeId();
    }

    @Override
    public ApplicationUser getAssigneeUser() {
        return issue.getAssigneeUser();
    }

    @Override
    public Collection<Attachment> getAttachments() {
        return issue.getAttachments();
    }

    @Override
    public Collection<ProjectComponent> getComponentObjects() {
        return issue.getComponentObjects();
    }

    @Override
    public Collection<ProjectComponent> getComponents() {
        return issue.getComponents();
    }

    @Override
    public Timestamp getCreated() {
        return issue.getCreated();
    }

    @Override
    public ApplicationUser getCreator() {
        return issue.getCreator();
    }

    @Override
    public String getCreatorId() {
        return issue.getCreatorId();
    }

    /**
     * The field lookup and any value conversion happen in the wrapped issue; this class adds
     * nothing.
     */
    @Override
    public Object getCustomFieldValue(CustomField field) {
        return issue.getCustomFieldValue(field);
    }

    @Override
    public String getDescription() {
        return issue.getDescription();
    }

    @Override
    public Timestamp getDueDate() {
        return issue.getDueDate();
    }

    @Override
    public String getEnvironment() {
        return issue.getEnvironment();
    }

    @Override
    public Long getEstimate() {
        return issue.getEstimate();
    }

    @Override
    public Object getExternalFieldValue(String fieldName) {
        return issue.getExternalFieldValue(fieldName);
    }

    @Override
    public Collection<Version> getFixVersions() {
        return issue.getFixVersions();
    }

    @Override
    public GenericValue getGenericValue() {
        return issue.getGenericValue();
    }

    @Override
    public Long getId() {
        return issue.getId();
    }

    @Override
    public IssueRenderContext getIssueRenderContext() {
        return issue.getIssueRenderContext();
    }

    @Override
    public IssueType getIssueType() {
        return issue.getIssueType();
    }

    @Override
    public String getIssueTypeId() {
        return issue.getIssueTypeId();
    }

    @Override
    public IssueType getIssueTypeObject() {
        return issue.getIssueTypeObject();
    }

    @Override
    public String getKey() {
        return issue.getKey();
    }

    @Override
    public Set<Label> getLabels() {
        return issue.getLabels();
    }

    @Override
    public Long getLong(String fieldName) {
        return issue.getLong(fieldName);
    }

    @Override
    public Long getNumber() {
        return issue.getNumber();
    }

    @Override
    public Long getOriginalEstimate() {
        return issue.getOriginalEstimate();
    }

    /**
     * getParent, getParentId and getParentObject report the wrapped issue's own sub-task parent;
     * they are unrelated to the parent epic and story ids kept in this class.
     */
    @Override
    public GenericValue getParent() {
        return issue.getParent();
    }

    @Override
    public Long getParentId() {
        return issue.getParentId();
    }

    @Override
    public Issue getParentObject() {
        return issue.getParentObject();
    }

    @Override
    public Priority getPriority() {
        return issue.getPriority();
    }

    @Override
    public Priority getPriorityObject() {
        return issue.getPriorityObject();
    }

    @Override
    public GenericValue getProject() {
        return issue.getProject();
    }

    @Override
    public Long getProjectId() {
        return issue.getProjectId();
    }

    @Override
    public Project getProjectObject() {
        return issue.getProjectObject();
    }

    @Override
    public ApplicationUser getReporter() {
        return issue.getReporter();
    }

    @Override
    public String getReporterId() {
        return issue.getReporterId();
    }

    @Override
    public ApplicationUser getReporterUser() {
        return issue.getReporterUser();
    }

    @Override
    public Resolution getResolution() {
        return issue.getResolution();
    }

    @Override
    public Timestamp getResolutionDate() {
        return issue.getResolutionDate();
    }

    @Override
    public String getResolutionId() {
        return issue.getResolutionId();
    }

    @Override
    public Resolution getResolutionObject() {
        return issue.getResolutionObject();
    }

    @Override
    public GenericValue getSecurityLevel() {
        return issue.getSecurityLevel();
    }

    @Override
    public Long getSecurityLevelId() {
        return issue.getSecurityLevelId();
    }

    @Override
    public Status getStatus() {
        return issue.getStatus();
    }

    @Override
    public Status getStatusObject() {
        return issue.getStatusObject();
    }

    @Override
    public String getString(String fieldName) {
        return issue.getString(fieldName);
    }

    @Override
    public Collection<Issue> getSubTaskObjects() {
        return issue.getSubTaskObjects();
    }

    @Override
    public Collection<GenericValue> getSubTasks() {
        return issue.getSubTasks();
    }

    @Override
    public String getSummary() {
        return issue.getSummary();
    }

    @Override
    public Long getTimeSpent() {
        return issue.getTimeSpent();
    }

    @Override
    public Timestamp getTimestamp(String fieldName) {
        return issue.getTimestamp(fieldName);
    }

    @Override
    public Timestamp getUpdated() {
        return issue.getUpdated();
    }

    @Override
    public Long getVotes() {
        return issue.getVotes();
    }

    @Override
    public Long getWatches() {
        return issue.getWatches();
    }

    @Override
    public Long getWorkflowId() {
        return issue.getWorkflowId();
    }

    /**
     * Matches equals: the hash comes from the wrapped issue alone, so wrappers around the same
     * issue hash alike whatever their parent ids.
     */
    @Override
    public int hashCode() {
        return issue.hashCode();
    }

    @Override
    public boolean isCreated() {
        return issue.isCreated();
    }

    @Override
    public boolean isEditable() {
        return issue.isEditable();
    }

    @Override
    public boolean isSubTask() {
        return issue.isSubTask();
    }

    /**
     * Persists the wrapped issue only; the parent epic and story ids are not part of what gets
     * stored.
     */
    @Override
    public void store() {
        issue.store();
    }

    @Override
    public String getStatusId() {
        return issue.getStatusId();
    }
}
