package com.obsabex.jira.jexcel.optional;

/**
 * Hands out the JiraVersionDependentService, which is always a Jira7DependentService.
 */
public interface JiraVersionDependentServiceAccessor {
    JiraVersionDependentService getJiraVersionDependentService();
}
