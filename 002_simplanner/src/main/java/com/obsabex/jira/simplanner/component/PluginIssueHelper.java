/*
 * Declares the issue, issue type and link type queries the planner components use. Several of them
 * take a board id or PostData as the board and project context. The custom field service uses
 * getIssueTypesForCustomField to decide which select fields apply to a board's subtask types.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.Row;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Issue, issue-type and link-type lookups shared by the planner components.
 */
public interface PluginIssueHelper {

    String parseSummary(Issue issue, String boardId);

    void collectMissingStories(List<Long> storyIds, List<Issue> stories, List<Issue> subtasks, String boardId);

    boolean hasChildren(MutableIssue parent);

    Issue findSubTaskForStory(MutableIssue storyParent, PostData postData);

    boolean isChildlessEpic(Long parentId, List<Row> table, Long sprintId);

    boolean isClosedEpic(Issue issue);

    List<String> getSupportedIssueTypes();

    boolean isSameLineSubtask(String boardId, String issueSummary);

    /**
     * Gets issue type id with the specified name
     * 
     * @param name
     *            The issue type name
     * @return The issue type id
     */
    public String getIssueTypeId(String name);

    List<String> getSubtaskTypeNames();

    /**
     * Returns type objects, whereas getSubtaskTypeNames returns only their names.
     */
    List<IssueType> getSubtaskTypes();

    Long getIssueLinkTypeId(Issue issue);

    Long getIssueLinkTypeId(String name);

    Map<String, Set<String>> getIssueTypesForBoard(List<String> projects);

    Set<String> getIssueTypesForProject(String projectId);

    String getPmTypeForIssue(Issue issue, PostData data);

    /**
     * Takes a custom field id. The service reads an empty result as a field that applies to every
     * issue type.
     */
    Set<String> getIssueTypesForCustomField(String id);
}
