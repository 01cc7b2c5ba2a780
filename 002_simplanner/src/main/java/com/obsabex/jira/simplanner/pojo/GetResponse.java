/*
 * Carries the data that loads the planner table. That covers the rows, epic rows by id, column
 * settings, type and status sets, the rank field, sprint indexes, column sizes, supported custom
 * fields, versions, and required fields per project and issue type. Jackson serializes it straight
 * from its fields through the field-visibility annotation. epics, sprintIndexes and versions start
 * as empty collections, so they serialize as empty rather than null when never set. Every other
 * field stays null unless a constructor or setter fills it.
 */
package com.obsabex.jira.simplanner.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class GetResponse implements Serializable {

    private static final long serialVersionUID = 8211776416091188050L;

    /**
     * Rows in the order the caller gives them; the epics map holds rows by id separately, and
     * nothing in this class keeps the two in step.
     */
    private List<Row> content;

    /** map from row id to row object itself */
    private Map<Long, Row> epics = new HashMap<Long, Row>();

    private List<ColumnData> columns;

    private Set<String> subtaskTypes;

    private List<String> pmTypes;

    private String pmTypeAttributeName;

    private String defaultSubtaskType;

    private boolean confirmDelete;

    /**
     * Boxed Integer, so it stays null until set, unlike the primitive confirmDelete which defaults
     * to false.
     */
    private Integer numberOfRemainingUndoActions;

    private Set<String> completedStatuses;

    private Map<String, Set<String>> standardIssueTypes;

    private Set<String> estimableTypes;

    private Long rankFieldId;

    private String rankFieldName;

    /**
     * Starts as an empty list; its setter is named setSprintIndex, in the singular.
     */
    private List<Integer> sprintIndexes = new ArrayList<Integer>();

    private Map<String, String> columnSize;

    private List<CustomFieldInfo> supportedCustomFields;

    /**
     * Maps a string key to a list of versions; starts empty rather than null.
     */
    private Map<String, List<PlangleVersion>> versions = new HashMap<String, List<PlangleVersion>>();

    // project name => [issue type name => [required field ids]] map
    private Map<String, Map<String, Set<String>>> requiredFieldsByPrj;
    
    public GetResponse() {}

    public GetResponse(List<Row> content) {
        this.content = content;
    }

    public GetResponse(List<Row> content, List<ColumnData> columns) {
        this.content = content;
        this.columns = columns;
    }

    /**
     * Leaves content null, so only column and subtask settings are sent.
     */
    public GetResponse(List<ColumnData> columns, Set<String> subtaskTypes, String defaultSubtaskType) {
      this.columns = columns;
      this.subtaskTypes = subtaskTypes;
      this.defaultSubtaskType = defaultSubtaskType;
    }

    /**
     * Unlike the three-argument constructor, this one copies the subtask types into a new set
     * instead of keeping the caller's collection.
     */
    public GetResponse(List<Row> content, List<ColumnData> columns, List<String> subtaskTypes, String defaultSubtaskType) {
        this.content = content;
        this.columns = columns;
        // A LinkedHashSet drops duplicates but keeps first-seen order; for example, [Sub-task,
        // Bug, Sub-task] becomes {Sub-task, Bug}. A null list stays null, so getSubtaskTypes can
        // still return null.
        this.subtaskTypes = subtaskTypes == null ? null : new LinkedHashSet<String>(subtaskTypes);
        this.defaultSubtaskType = defaultSubtaskType;
    }

    public List<Row> getContent() {
        return content;
    }

    public void setContent(List<Row> content) {
        this.content = content;
    }

    public List<ColumnData> getColumns() {
        return columns;
    }

    public void setColumns(List<ColumnData> columns) {
        this.columns = columns;
    }

    public Set<String> getSubtaskTypes() {
        return subtaskTypes;
    }

    public void setSubtaskTypes(Set<String> subtaskTypes) {
        this.subtaskTypes = subtaskTypes;
    }

    public String getDefaultSubtaskType() {
        return defaultSubtaskType;
    }

    public void setDefaultSubtaskType(String defaultSubtaskType) {
        this.defaultSubtaskType = defaultSubtaskType;
    }

    public List<String> getPmTypes() {
        return pmTypes;
    }

    public void setPmTypes(List<String> pmTypes) {
        this.pmTypes = pmTypes;
    }

    public String getPmTypeAttributeName() {
        return pmTypeAttributeName;
    }

    public void setPmTypeAttributeName(String pmTypeAttributeName) {
        this.pmTypeAttributeName = pmTypeAttributeName;
    }

    public boolean isConfirmDelete() {
        return confirmDelete;
    }

    public void setConfirmDelete(boolean confirmDelete) {
        this.confirmDelete = confirmDelete;
    }
    
    public Integer getNumberOfRemainingUndoActions() {
        return numberOfRemainingUndoActions;
    }
    
    public void setNumberOfRemainingUndoActions(Integer numberOfRemainingUndoActions) {
        this.numberOfRemainingUndoActions = numberOfRemainingUndoActions;
    }

    public Set<String> getCompletedStatuses() {
        return completedStatuses;
    }

    public void setCompletedStatuses(Set<String> completedStatuses) {
        this.completedStatuses = completedStatuses;
    }

    public Map<String, Set<String>> getStandardIssueTypes() {
        return standardIssueTypes;
    }

    public void setStandardIssueTypes(Map<String, Set<String>> standardIssueTypes) {
        this.standardIssueTypes = standardIssueTypes;
    }

    public Set<String> getEstimableTypes() {
        return estimableTypes;
    }

    public void setEstimableTypes(Set<String> estimableTypes) {
        this.estimableTypes = estimableTypes;
    }

    /**
     * Returns the live map, so callers can add epic rows to it directly without calling setEpics.
     */
    public Map<Long, Row> getEpics() {
        return epics;
    }

    public void setEpics(Map<Long, Row> epics) {
        this.epics = epics;
    }

    public Long getRankFieldId() {
        return rankFieldId;
    }

    public void setRankFieldId(Long rankFieldId) {
        this.rankFieldId = rankFieldId;
    }

    public String getRankFieldName() {
        return rankFieldName;
    }

    public void setRankFieldName(String rankFieldName) {
        this.rankFieldName = rankFieldName;
    }

    public List<Integer> getSprintIndexes() {
        return sprintIndexes;
    }

    /**
     * Replaces the list outright; passing null makes getSprintIndexes return null instead of the
     * initial empty list.
     */
    public void setSprintIndex(List<Integer> sprintIndexes) {
        this.sprintIndexes = sprintIndexes;
    }

    public Map<String, String> getColumnSize() {
        return columnSize;
    }

    public void setColumnSize(Map<String, String> columnSize) {
        this.columnSize = columnSize;
    }

    public List<CustomFieldInfo> getSupportedCustomFields() {
        return supportedCustomFields;
    }

    public void setSupportedCustomFields(List<CustomFieldInfo> supportedCustomFields) {
        this.supportedCustomFields = supportedCustomFields;
    }

    public Map<String, List<PlangleVersion>> getVersions() {
        return versions;
    }

    public void setVersions(Map<String, List<PlangleVersion>> versions) {
        this.versions = versions;
    }

    public Map<String, Map<String, Set<String>>> getRequiredFieldsByPrj() {
        return requiredFieldsByPrj;
    }

    /**
     * Stores the caller's map itself, not a copy, so later changes to that map reach this
     * response.
     */
    public void setRequiredFieldsByPrj(Map<String, Map<String, Set<String>>> requiredFields) {
        this.requiredFieldsByPrj = requiredFields;
    }
}
