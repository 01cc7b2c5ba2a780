package com.obsabex.jira.simplanner.optional;

/**
 * Hands out the version-specific service that fits the running Jira.
 */
public interface JiraVersionDependentServiceAccessor {
    JiraVersionDependentService getJiraVersionDependentService();
}
