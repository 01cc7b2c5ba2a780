/*
 * Holds one planner table row for JSON exchange through Jackson, with each property published
 * under the key set by @JsonProperty, for example "Project Name" or "Sub-task level", rather than
 * the field name. Setters store values unchanged; the four text getters for epic, story, sub-task
 * and description escape their text for JavaScript on the way out, while copy() reads the fields
 * directly. copy() builds a second row that duplicates some members and shares others, so whether
 * an edit to a copy reaches the source depends on the member. The three maps start empty, but only
 * the subtask_ids setter keeps its map from becoming null.
 */
package com.obsabex.jira.simplanner.pojo;

import com.obsabex.jira.simplanner.component.ListDeserializer;
import com.obsabex.jira.simplanner.component.TableContentBuilderImpl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * Container for main rows info
 * 
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class Row implements Serializable {
    /**
     * Fixed value for Java serialization; changing it makes Row instances serialized under the old
     * value fail to deserialize with InvalidClassException.
     */
    private static final long serialVersionUID = -7645550990367742008L;

    private Long id;
    private Long realId;

    private Long uid;
    private String projectName;
    private Long projectId;

    /**
     * Both version lists are read from JSON through ListDeserializer, and copy() hands the same
     * list instances to the new row instead of copying them.
     */
    private List<Long> affectedVersion;
    private List<Long> fixVersion;

    private String issueKey;

    private String epic;
    private String story;
    private String subtask;

    private String description;
    private Double subtaskEstimation;

    private Double storySpent;
    private Double storyRemaining;

    private Double subtaskSpent;
    private Double subtaskRemaining;

    private Double sumSpent;
    private Double sumRemaining;

    /**
     * Kept as text and published as "Remaining Cost", so no arithmetic is done on it in this
     * class.
     */
    private String cost;
    private String color;

    private String issueType;
    private String pmType;

    private String issueStatus;

    private boolean closed;

    private Long parentEpicId;
    private Long parentStoryId;

    private Long sprintId;

    /**
     * Starts empty, and setSubtaskIdsMeta swaps a null argument for a new empty map, so
     * getSubtaskIdsMeta does not return null.
     */
    private Map<String, QuickSubtask> subtaskIdsMeta = new HashMap<String, QuickSubtask>();

    /**
     * Starts empty, but setDynamicColumns stores null as given, which makes a later copy() throw.
     */
    private Map<String, Double> dynamicColumns = new HashMap<String, Double>();

    private boolean flagged;

    private boolean hasWorklog;

    /**
     * Starts empty; setCustomFields also stores null as given, with the same effect on copy().
     */
    private Map<String, Object> customFields = new HashMap<String, Object>();

    private PlangleJiraUser assignee;

    private String summaryTooltip;

    // emulate copy-constructor
    public Row copy() {
        // Fields are read directly instead of through the getters, so the copy holds the raw epic,
        // story, sub-task and description text; going through the getters would store the escaped
        // form, which the copy's getters would then escape again.
        Row row = new Row();

        row.setClosed(closed);

        row.setColor(color);
        row.setCost(cost);
        row.setDescription(description);
        // Only the two maps are duplicated, so adding or removing keys on the copy leaves the
        // source unchanged, although mutable values inside customFields are still shared. Both
        // maps must be non-null here, since the HashMap copy constructor throws
        // NullPointerException on null.
        row.setDynamicColumns(new HashMap<String, Double>(dynamicColumns));
        row.setCustomFields(new HashMap<String, Object>(customFields));
        row.setEpic(epic);
        row.setId(id);
        row.setRealId(realId);
        row.setIssueKey(issueKey);
        row.setIssueStatus(issueStatus);
        row.setIssueType(issueType);
        row.setParentEpicId(parentEpicId);
        row.setParentStoryId(parentStoryId);
        row.setPmType(pmType);
        row.setProjectId(projectId);
        row.setProjectName(projectName);
        row.setSprintId(sprintId);
        row.setStory(story);
        row.setSubtask(subtask);
        row.setSubtaskEstimation(subtaskEstimation);
        // The subtask map is passed by reference, so changes made through either row's
        // getSubtaskIdsMeta appear in both.
        row.setSubtaskIdsMeta(subtaskIdsMeta);
        row.setFlagged(flagged);
        row.setAffectedVersion(affectedVersion);
        row.setFixVersion(fixVersion);
        // A null assignee stays null in the copy; otherwise the user object is duplicated through
        // its own copy() instead of being shared.
        if (assignee != null) {
            row.setAssignee(assignee.copy());
        }
        // uid, the story, subtask and sum spent and remaining values, and hasWorklog are never set
        // here, so the copy holds null or false for them whatever the source had.
        row.setSummaryTooltip(summaryTooltip);

        return row;
    }

    /**
     * The key is "Id" with a capital letter, unlike the camel-case keys used for realId and uid.
     */
    @JsonProperty("Id")
    public Long getId() {
        return id;
    }

    @JsonProperty("Id")
    public void setId(Long id) {
        this.id = id;
    }

    @JsonProperty("realId")
    public Long getRealId() {
        return realId;
    }

    @JsonProperty("realId")
    public void setRealId(Long realId) {
        this.realId = realId;
    }

    @JsonProperty("uid")
    public Long getUid() {
        return uid;
    }

    @JsonProperty("uid")
    public void setUid(Long uid) {
        this.uid = uid;
    }

    @JsonProperty("Project Name")
    public String getProjectName() {
        return projectName;
    }

    @JsonProperty("Project Name")
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }

    @JsonProperty("Project id")
    public Long getProjectId() {
        return projectId;
    }

    @JsonProperty("Project id")
    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    @JsonProperty("Issue Key")
    public String getIssueKey() {
        return issueKey;
    }

    @JsonProperty("Issue Key")
    public void setIssueKey(String issueKey) {
        this.issueKey = issueKey;
    }

    /**
     * Returns escapeJavascript applied to the stored value, so JSON output carries the escaped
     * text while the field and setEpic keep the raw text; getStory, getSubtask and getDescription
     * behave the same way.
     */
    @JsonProperty("Epic")
    public String getEpic() {
        return TableContentBuilderImpl.escapeJavascript(epic);
    }

    @JsonProperty("Epic")
    public void setEpic(String epic) {
        this.epic = epic;
    }

    @JsonProperty("Story")
    public String getStory() {
        return TableContentBuilderImpl.escapeJavascript(story);
    }

    @JsonProperty("Story")
    public void setStory(String story) {
        this.story = story;
    }

    @JsonProperty("Sub-task level")
    public String getSubtask() {
        return TableContentBuilderImpl.escapeJavascript(subtask);
    }

    @JsonProperty("Sub-task level")
    public void setSubtask(String subtask) {
        this.subtask = subtask;
    }

    @JsonProperty("Description")
    public String getDescription() {
        return TableContentBuilderImpl.escapeJavascript(description);
    }

    @JsonProperty("Description")
    public void setDescription(String description) {
        this.description = description;
    }

    @JsonProperty("Subtask Estimation")
    public Double getSubtaskEstimation() {
        return subtaskEstimation;
    }

    @JsonProperty("Subtask Estimation")
    public void setSubtaskEstimation(Double subtaskEstimation) {
        this.subtaskEstimation = subtaskEstimation;
    }

    @JsonProperty("Story Spent")
    public Double getStorySpent() {
        return storySpent;
    }

    @JsonProperty("Story Spent")
    public void setStorySpent(Double storySpent) {
        this.storySpent = storySpent;
    }

    @JsonProperty("Story Remaining")
    public Double getStoryRemaining() {
        return storyRemaining;
    }

    @JsonProperty("Story Remaining")
    public void setStoryRemaining(Double storyRemaining) {
        this.storyRemaining = storyRemaining;
    }

    @JsonProperty("Subtask Spent")
    public Double getSubtaskSpent() {
        return subtaskSpent;
    }

    @JsonProperty("Subtask Spent")
    public void setSubtaskSpent(Double subtaskSpent) {
        this.subtaskSpent = subtaskSpent;
    }

    @JsonProperty("Subtask Remaining")
    public Double getSubtaskRemaining() {
        return subtaskRemaining;
    }

    @JsonProperty("Subtask Remaining")
    public void setSubtaskRemaining(Double subtaskRemaining) {
        this.subtaskRemaining = subtaskRemaining;
    }

    @JsonProperty("Sum Spent")
    public Double getSumSpent() {
        return sumSpent;
    }

    @JsonProperty("Sum Spent")
    public void setSumSpent(Double sumSpent) {
        this.sumSpent = sumSpent;
    }

    @JsonProperty("Sum Remaining")
    public Double getSumRemaining() {
        return sumRemaining;
    }

    @JsonProperty("Sum Remaining")
    public void setSumRemaining(Double sumRemaining) {
        this.sumRemaining = sumRemaining;
    }

    @JsonProperty("Remaining Cost")
    public String getCost() {
        return cost;
    }

    @JsonProperty("Remaining Cost")
    public void setCost(String cost) {
        this.cost = cost;
    }

    @JsonProperty("Color")
    public String getColor() {
        return color;
    }

    @JsonProperty("Color")
    public void setColor(String color) {
        this.color = color;
    }

    @JsonProperty("issue_type")
    public String getIssueType() {
        return issueType;
    }

    @JsonProperty("issue_type")
    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    @JsonProperty("pm_type")
    public String getPmType() {
        return pmType;
    }

    @JsonProperty("pm_type")
    public void setPmType(String pmType) {
        this.pmType = pmType;
    }

    /**
     * The JSON key is "status", not the field name issueStatus.
     */
    @JsonProperty("status")
    public String getIssueStatus() {
        return issueStatus;
    }

    @JsonProperty("status")
    public void setIssueStatus(String issueStatus) {
        this.issueStatus = issueStatus;
    }

    @JsonProperty("closed")
    public boolean isClosed() {
        return closed;
    }

    @JsonProperty("closed")
    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    @JsonProperty("parentEpicId")
    public Long getParentEpicId() {
        return parentEpicId;
    }

    @JsonProperty("parentEpicId")
    public void setParentEpicId(Long parentEpicId) {
        this.parentEpicId = parentEpicId;
    }

    @JsonProperty("parentStoryId")
    public Long getParentStoryId() {
        return parentStoryId;
    }

    @JsonProperty("parentStoryId")
    public void setParentStoryId(Long parentStoryId) {
        this.parentStoryId = parentStoryId;
    }

    @JsonProperty("sprintId")
    public Long getSprintId() {
        return sprintId;
    }

    @JsonProperty("sprintId")
    public void setSprintId(Long sprintId) {
        this.sprintId = sprintId;
    }

    @JsonProperty("subtask_ids")
    public Map<String, QuickSubtask> getSubtaskIdsMeta() {
        return subtaskIdsMeta;
    }

    @JsonProperty("subtask_ids")
    public void setSubtaskIdsMeta(Map<String, QuickSubtask> subtaskIdsMeta) {
        // Replacing null here keeps the field non-null even when JSON supplies null for
        // subtask_ids.
        if (subtaskIdsMeta == null) {
            this.subtaskIdsMeta = new HashMap<String, QuickSubtask>();
        } else {
            this.subtaskIdsMeta = subtaskIdsMeta;
        }
    }

    @JsonProperty("dynamicColumns")
    public Map<String, Double> getDynamicColumns() {
        return dynamicColumns;
    }

    /**
     * No null guard, unlike setSubtaskIdsMeta; a null stored here reaches copy() unchanged.
     */
    @JsonProperty("dynamicColumns")
    public void setDynamicColumns(Map<String, Double> dynamicColumns) {
        this.dynamicColumns = dynamicColumns;
    }

    @JsonProperty("flagged")
    public boolean isFlagged() {
        return flagged;
    }

    @JsonProperty("flagged")
    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    @JsonProperty("hasWorklog")
    public boolean isHasWorklog() {
        return hasWorklog;
    }

    @JsonProperty("hasWorklog")
    public void setHasWorklog(boolean hasWorklog) { this.hasWorklog = hasWorklog; }

    @JsonProperty("assignee")
    public PlangleJiraUser getAssignee() {
        return assignee;
    }

    @JsonProperty("assignee")
    public void setAssignee(PlangleJiraUser plangleJiraUser) {
        this.assignee = plangleJiraUser;
    }

    @JsonProperty("customFields")
    public Map<String, Object> getCustomFields() {
        return customFields;
    }

    @JsonProperty("customFields")
    public void setCustomFields(Map<String, Object> customFields) {
        this.customFields = customFields;
    }

    @JsonProperty("summaryTooltip")
    public String getSummaryTooltip() {
        return summaryTooltip;
    }

    @JsonProperty("summaryTooltip")
    public void setSummaryTooltip(String summaryTooltip) {
        this.summaryTooltip = summaryTooltip;
    }


    @JsonProperty("Affected version")
    public List<Long> getAffectedVersion() {
        return affectedVersion;
    }

    /**
     * ListDeserializer applies only when this property is read from JSON; getAffectedVersion
     * writes the list back with Jackson's default handling.
     */
    @JsonProperty("Affected version")
    @JsonDeserialize(using = ListDeserializer.class)
    public void setAffectedVersion(List<Long> affectedVersion) {
        this.affectedVersion = affectedVersion;
    }

    @JsonProperty("Fix version")
    public List<Long> getFixVersion() {
        return fixVersion;
    }

    @JsonProperty("Fix version")
    @JsonDeserialize(using = ListDeserializer.class)
    public void setFixVersion(List<Long> fixVersion) {
        this.fixVersion = fixVersion;
    }

}
