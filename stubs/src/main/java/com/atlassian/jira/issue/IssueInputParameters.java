// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue;

import java.util.Map;

/**
 * Declares the issue input setters the plugins call; each returns the parameters so that calls can
 * be chained.
 */
public interface IssueInputParameters {
    IssueInputParameters setProjectId(Long projectId);
    IssueInputParameters setIssueTypeId(String issueTypeId);
    IssueInputParameters setSummary(String summary);
    IssueInputParameters setDescription(String description);
    IssueInputParameters setReporterId(String reporterId);
    IssueInputParameters setAssigneeId(String assigneeId);
    IssueInputParameters setEnvironment(String environment);
    IssueInputParameters setPriorityId(String priorityId);
    IssueInputParameters setDueDate(String dueDate);
    IssueInputParameters setComponentIds(Long... componentIds);
    IssueInputParameters setSecurityLevelId(Long securityLevelId);
    IssueInputParameters setAffectedVersionIds(Long... affectedVersionIds);
    IssueInputParameters setFixVersionIds(Long... fixVersionIds);
    IssueInputParameters setOriginalEstimate(String originalEstimate);
    IssueInputParameters setRemainingEstimate(String remainingEstimate);
    IssueInputParameters setOriginalAndRemainingEstimate(String originalEstimate, String remainingEstimate);
    IssueInputParameters setOriginalAndRemainingEstimate(Long originalEstimate, Long remainingEstimate);
    IssueInputParameters addCustomFieldValue(String customFieldId, String... values);
    IssueInputParameters setSkipScreenCheck(boolean skipScreenCheck);
    IssueInputParameters setApplyDefaultValuesWhenParameterNotProvided(boolean applyDefaults);
    Map<String, String[]> getActionParameters();
}
