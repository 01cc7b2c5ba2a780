package com.obsabex.jira.simplanner.optional;

/**
 * Hands out the JiraVersionDependentService, which is always a Jira7DependentService.
 */
public interface JiraVersionDependentServiceAccessor {
    JiraVersionDependentService getJiraVersionDependentService();
}
