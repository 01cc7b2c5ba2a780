package com.obsabex.jira.jexcel.optional;

/**
 * Hands out the JiraVersionDependentService that matches the running Jira major version.
 */
public interface JiraVersionDependentServiceAccessor {
    JiraVersionDependentService getJiraVersionDependentService();
}
