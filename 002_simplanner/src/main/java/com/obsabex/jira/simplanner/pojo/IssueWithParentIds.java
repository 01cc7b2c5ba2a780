package com.obsabex.jira.simplanner.pojo;

import com.atlassian.crowd.embedded.api.User;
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

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

/**
 * Wraps an Issue together with epic and story parent ids fixed at construction. Every Issue method
 * is forwarded unchanged to the wrapped issue, so the wrapper can be passed wherever an Issue is
 * expected.
 */
public class IssueWithParentIds implements Issue, IssueWParentIds {
	/**
	 * Must not be null. It is not checked here, so a null only fails on the first forwarded call.
	 */
	private final Issue issue;

	private final Long parentEpicId;

	private final Long parentStoryId;

	/**
	 * Neither parent id is checked against the issue. Both are stored as given, null included.
	 */
	public IssueWithParentIds(Issue issue, Long parentEpicId, Long parentStoryId) {
		this.issue = issue;
		this.parentEpicId = parentEpicId;
		this.parentStoryId = parentStoryId;
	}

	/**
	 * The id given at construction. It is never recomputed, even if the wrapped issue changes.
	 */
	public Long getParentEpicId() {
		return parentEpicId;
	}

	public Long getParentStoryId() {
		return parentStoryId;
	}

	/*
	 * Everything below this point is just a pass-through wrapper around the Issue.
	 */
	public boolean equals(Object other) {
		// Equality is decided entirely by the wrapped issue. The parent ids play no part.
		return issue.equals(other);
	}

	public Collection<Version> getAffectedVersions() {
		return issue.getAffectedVersions();
	}

	public User getAssignee() {
		return issue.getAssignee();
	}

	public String getAssigneeId() {
		return issue.getAssigneeId();
	}

	public User getAssigneeUser() {
		return issue.getAssigneeUser();
	}

	public Collection<Attachment> getAttachments() {
		return issue.getAttachments();
	}

	public Collection<ProjectComponent> getComponentObjects() {
		return issue.getComponentObjects();
	}

	public Collection<GenericValue> getComponents() {
		return issue.getComponents();
	}

	public Timestamp getCreated() {
		return issue.getCreated();
	}

	public User getCreator() {
		return issue.getCreator();
	}

	public String getCreatorId() {
		return issue.getCreatorId();
	}

	public Object getCustomFieldValue(CustomField customFieldObject) {
		return issue.getCustomFieldValue(customFieldObject);
	}

	public String getDescription() {
		return issue.getDescription();
	}

	public Timestamp getDueDate() {
		return issue.getDueDate();
	}

	public String getEnvironment() {
		return issue.getEnvironment();
	}

	public Long getEstimate() {
		return issue.getEstimate();
	}

	public Object getExternalFieldValue(String key) {
		return issue.getExternalFieldValue(key);
	}

	public Collection<Version> getFixVersions() {
		return issue.getFixVersions();
	}

	public GenericValue getGenericValue() {
		return issue.getGenericValue();
	}

	public Long getId() {
		return issue.getId();
	}

	public IssueRenderContext getIssueRenderContext() {
		return issue.getIssueRenderContext();
	}

	public GenericValue getIssueType() {
		return issue.getIssueType();
	}

	public String getIssueTypeId() {
		return issue.getIssueTypeId();
	}

	public IssueType getIssueTypeObject() {
		return issue.getIssueTypeObject();
	}

	public String getKey() {
		return issue.getKey();
	}

	public Set<Label> getLabels() {
		return issue.getLabels();
	}

	public Long getLong(String key) {
		return issue.getLong(key);
	}

	public Long getNumber() {
		return issue.getNumber();
	}

	public Long getOriginalEstimate() {
		return issue.getOriginalEstimate();
	}

	public GenericValue getParent() {
		return issue.getParent();
	}

	/**
	 * The parent id Jira holds for the issue itself. It is unrelated to the epic and story ids
	 * held by this wrapper.
	 */
	public Long getParentId() {
		return issue.getParentId();
	}

	public Issue getParentObject() {
		return issue.getParentObject();
	}

	public GenericValue getPriority() {
		return issue.getPriority();
	}

	public Priority getPriorityObject() {
		return issue.getPriorityObject();
	}

	public GenericValue getProject() {
		return issue.getProject();
	}

	public Long getProjectId() {
		return issue.getProjectId();
	}

	public Project getProjectObject() {
		return issue.getProjectObject();
	}

	public User getReporter() {
		return issue.getReporter();
	}

	public String getReporterId() {
		return issue.getReporterId();
	}

	public User getReporterUser() {
		return issue.getReporterUser();
	}

	public GenericValue getResolution() {
		return issue.getResolution();
	}

	public Timestamp getResolutionDate() {
		return issue.getResolutionDate();
	}

	public String getResolutionId() {
		return issue.getResolutionId();
	}

	public Resolution getResolutionObject() {
		return issue.getResolutionObject();
	}

	public GenericValue getSecurityLevel() {
		return issue.getSecurityLevel();
	}

	public Long getSecurityLevelId() {
		return issue.getSecurityLevelId();
	}

	public GenericValue getStatus() {
		return issue.getStatus();
	}

	public Status getStatusObject() {
		return issue.getStatusObject();
	}

	public String getString(String key) {
		return issue.getString(key);
	}

	public Collection<Issue> getSubTaskObjects() {
		return issue.getSubTaskObjects();
	}

	public Collection<GenericValue> getSubTasks() {
		return issue.getSubTasks();
	}

	public String getSummary() {
		return issue.getSummary();
	}

	public Long getTimeSpent() {
		return issue.getTimeSpent();
	}

	public Timestamp getTimestamp(String key) {
		return issue.getTimestamp(key);
	}

	public Timestamp getUpdated() {
		return issue.getUpdated();
	}

	public Long getVotes() {
		return issue.getVotes();
	}

	public Long getWatches() {
		return issue.getWatches();
	}

	public Long getWorkflowId() {
		return issue.getWorkflowId();
	}

	/**
	 * Same hash as the wrapped issue. The parent ids do not affect it.
	 */
	public int hashCode() {
		return issue.hashCode();
	}

	public boolean isCreated() {
		return issue.isCreated();
	}

	public boolean isEditable() {
		return issue.isEditable();
	}

	public boolean isSubTask() {
		return issue.isSubTask();
	}

	/**
	 * Writes only through the wrapped issue. The parent ids live in this wrapper alone and are not
	 * passed on.
	 */
	public void store() {
		issue.store();
	}

}
