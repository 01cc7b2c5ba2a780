/*
 * Carries the request body of a planner call, filled from JSON by Jackson and read back through
 * getters. It mixes the issue being acted on, where it was placed (column, the issue before it,
 * the closest story and epic), board and estimation settings, and lists such as issue ids, sprints
 * and quick filters. copy() gives a second request that shares most values with the first but
 * resets some fields to their defaults.
 */
package com.obsabex.jira.simplanner.pojo;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Field visibility ANY makes Jackson bind JSON keys to the private fields by name; fields missing
 * from the JSON keep Java defaults, null for objects and false for the booleans.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PostData implements Serializable {
    private static final long serialVersionUID = -3297279873523659225L;

    private Long issueId;
    private Long parentId;
    private Long issueBeforeId;
    private Long projectId;
    private String column;
    private Row modifiedRow;
    private Long closestStoryId;
    private Long closestEpicId;
    private String boardId;
    private boolean kanbanBoard;
    private String boardQuery;
    private String estimationConfigFieldId;
    private String estimationConfigTypeId;
    private String estimationStrategyName;
    private boolean autoEstimate;
    private boolean timeTrackingEnabled;
    private List<String> completedIssueStatuses;
    private List<Long> issueIds;
    private String rowBoundIndex;
    private List<String> projectNames;
    private Map<String, List<String>> reportInput;
    private List<PlangleSprint> sprints;
    private List<QuickFilter> filters;
    private boolean filtersChanged;
    private boolean create;

    /**
     * Builds a new instance field by field through the setters; issueIds, reportInput, sprints and
     * create are not set, so the copy holds null for the three lists or map and false for create.
     */
    public PostData copy() {
        final PostData copy = new PostData();
        copy.setClosestEpicId(closestEpicId);
        copy.setClosestStoryId(closestStoryId);
        copy.setColumn(column);
        copy.setIssueBeforeId(issueBeforeId);
        // Row gets its own copy() call, so modifiedRow must not be null here or a
        // NullPointerException is thrown.
        copy.setModifiedRow(modifiedRow.copy());
        copy.setParentId(parentId);
        copy.setProjectId(projectId);
        copy.setBoardId(boardId);
        copy.setKanbanBoard(kanbanBoard);
        copy.setBoardQuery(boardQuery);
        copy.setEstimationConfigFieldId(estimationConfigFieldId);
        copy.setEstimationConfigTypeId(estimationConfigTypeId);
        copy.setEstimationStrategyName(estimationStrategyName);
        copy.setAutoEstimate(autoEstimate);
        copy.setTimeTrackingEnabled(timeTrackingEnabled);
        // The lists are handed over as the same objects, so adding to completedIssueStatuses,
        // projectNames or filters on the copy also changes them on the original.
        copy.setCompletedIssueStatuses(completedIssueStatuses);
        copy.setRowBoundIndex(rowBoundIndex);
        copy.setProjectNames(projectNames);
        copy.setIssueId(issueId);
        copy.setFilters(filters);
        copy.setFiltersChanged(filtersChanged);

        return copy;
    }

    public String getColumn() {
        return column;
    }
    public void setColumn(final String column) {
        this.column = column;
    }
    public Long getProjectId() {
        return projectId;
    }
    public void setProjectId(final Long projectId) {
        this.projectId = projectId;
    }
    public Long getParentId() {
        return parentId;
    }
    public void setParentId(final Long parentId) {
        this.parentId = parentId;
    }
    /**
     * The row the request acts on; copy() relies on it being set.
     */
    public Row getModifiedRow() {
        return modifiedRow;
    }
    public void setModifiedRow(final Row modifiedRow) {
        this.modifiedRow = modifiedRow;
    }
    public Long getIssueBeforeId() {
        return issueBeforeId;
    }
    public void setIssueBeforeId(final Long issueBeforeId) {
        this.issueBeforeId = issueBeforeId;
    }
    public Long getClosestStoryId() {
        return closestStoryId;
    }
    public void setClosestStoryId(final Long closestStoryId) {
        this.closestStoryId = closestStoryId;
    }
    public Long getClosestEpicId() {
        return closestEpicId;
    }
    public void setClosestEpicId(final Long closestEpicId) {
        this.closestEpicId = closestEpicId;
    }
    public String getBoardId() {
        return boardId;
    }
    public void setBoardId(final String boardId) {
        this.boardId = boardId;
    }
    public String getBoardQuery() {
        return boardQuery;
    }
    public void setBoardQuery(final String boardQuery) {
        this.boardQuery = boardQuery;
    }
    public String getEstimationConfigFieldId() {
        return estimationConfigFieldId;
    }
    public void setEstimationConfigFieldId(final String estimationConfigFieldId) {
        this.estimationConfigFieldId = estimationConfigFieldId;
    }
    public String getEstimationConfigTypeId() {
        return estimationConfigTypeId;
    }
    public void setEstimationConfigTypeId(final String estimationConfigTypeId) {
        this.estimationConfigTypeId = estimationConfigTypeId;
    }
    public String getEstimationStrategyName() {
        return estimationStrategyName;
    }
    public void setEstimationStrategyName(final String estimationStrategyName) {
        this.estimationStrategyName = estimationStrategyName;
    }
    public boolean isAutoEstimate() {
        return autoEstimate;
    }
    public void setAutoEstimate(final boolean autoEstimate) {
        this.autoEstimate = autoEstimate;
    }
    /**
     * Filled when a request names several issues at once; copy() leaves it null on the new
     * instance.
     */
    public List<Long> getIssueIds() {
        return issueIds;
    }
    public void setIssueIds(final List<Long> issueIds) {
        this.issueIds = issueIds;
    }
    public boolean isTimeTrackingEnabled() {
        return timeTrackingEnabled;
    }
    public void setTimeTrackingEnabled(final boolean timeTrackingEnabled) {
        this.timeTrackingEnabled = timeTrackingEnabled;
    }
    public List<String> getCompletedIssueStatuses() {
        return completedIssueStatuses;
    }
    public void setCompletedIssueStatuses(final List<String> completedIssueStatuses) {
        this.completedIssueStatuses = completedIssueStatuses;
    }
    /**
     * Kept as the string that arrived in the JSON, with no parsing here.
     */
    public String getRowBoundIndex() {
        return rowBoundIndex;
    }
    public void setRowBoundIndex(final String rowBoundIndex) {
        this.rowBoundIndex = rowBoundIndex;
    }
    public List<String> getProjectNames() {
        return projectNames;
    }
    public void setProjectNames(final List<String> projectNames) {
        this.projectNames = projectNames;
    }
	/**
	 * Map from a key to a list of strings, taken as Jackson builds it; copy() does not carry it
	 * over.
	 */
	public Map<String, List<String>> getReportInput() {
		return reportInput;
	}
	public void setReportInput(final Map<String, List<String>> reportInput) {
		this.reportInput = reportInput;
	}
	public Long getIssueId() {
		return issueId;
	}
	public void setIssueId(final Long issueId) {
		this.issueId = issueId;
	}
	public List<QuickFilter> getFilters() {
		return filters;
	}
	public void setFilters(final List<QuickFilter> filters) {
		this.filters = filters;
	}
    /**
     * Not carried over by copy().
     */
    public List<PlangleSprint> getSprints() {
        return sprints;
    }
    public void setSprints(final List<PlangleSprint> sprints) {
        this.sprints = sprints;
    }
	public boolean isFiltersChanged() {
		return filtersChanged;
	}
	public void setFiltersChanged(final boolean filtersChanged) {
		this.filtersChanged = filtersChanged;
	}
    /**
     * Defaults to false when absent from the JSON and is always false on an instance made by
     * copy().
     */
    public boolean isCreate() {
        return create;
    }
    public void setCreate(final boolean create) {
        this.create = create;
    }
    /**
     * Copied by copy(), unlike create; false when the JSON leaves it out.
     */
    public boolean isKanbanBoard() {
        return kanbanBoard;
    }
    public void setKanbanBoard(final boolean kanbanBoard) {
        this.kanbanBoard = kanbanBoard;
    }
}
