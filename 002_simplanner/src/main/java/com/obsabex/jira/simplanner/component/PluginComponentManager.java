/*
 * Exposes eight injected plugin components through static getters, so code that is not wired by
 * injection can still reach them. The constructor copies its arguments into static fields. The
 * getters therefore return null until an instance has been built, and each new instance replaces
 * all eight values for every caller.
 */
package com.obsabex.jira.simplanner.component;

public class PluginComponentManager implements PluginComponentManagerI {

    /**
     * Written only by the constructor and shared by every user of this class.
     */
    private static TableContentBuilder tableBuilder;
    private static PluginJiraProxy jiraProxy;
    private static PluginIssueHelper issueHelper;
    private static PluginCustomFieldService pluginCustomFieldService;
    private static PluginSettingsHelper settingsHelper;
    private static IssueInputParameterHelper paramHelper;
    private static ReportContentBuilder reportBuilder;
    private static PlangleIssueLinkTypeCache issueLinkTypeCache;

    /**
     * Order matters: some instance must be constructed before any getter is called, or callers
     * receive null.
     */
    public PluginComponentManager(TableContentBuilder tableBuilder, PluginJiraProxy jiraProxy,
                    PluginIssueHelper issueHelper, PluginCustomFieldService pluginCustomFieldService,
                    PluginSettingsHelper settingsHelper, IssueInputParameterHelper paramHelper,
                    ReportContentBuilder reportBuilder, PlangleIssueLinkTypeCache issueLinkTypeCache) {
        PluginComponentManager.tableBuilder = tableBuilder;
        PluginComponentManager.jiraProxy = jiraProxy;
        PluginComponentManager.issueHelper = issueHelper;
        PluginComponentManager.pluginCustomFieldService = pluginCustomFieldService;
        PluginComponentManager.settingsHelper = settingsHelper;
        PluginComponentManager.paramHelper = paramHelper;
        PluginComponentManager.reportBuilder = reportBuilder;
        PluginComponentManager.issueLinkTypeCache = issueLinkTypeCache;
    }

    /**
     * Returns whatever the most recent constructor call stored, with no null check. The other
     * getters below follow the same pattern.
     */
    public static TableContentBuilder getTableBuilder() {
        return tableBuilder;
    }

    public static PluginJiraProxy getJiraProxy() {
        return jiraProxy;
    }

    public static PluginIssueHelper getIssueHelper() {
        return issueHelper;
    }

    public static PluginCustomFieldService getPluginCustomFieldService() {
        return pluginCustomFieldService;
    }

    public static PluginSettingsHelper getSettingsHelper() {
        return settingsHelper;
    }

    public static IssueInputParameterHelper getParamHelper() {
        return paramHelper;
    }

    public static ReportContentBuilder getReportBuilder() {
        return reportBuilder;
    }

    public static PlangleIssueLinkTypeCache getIssueLinkTypeCache() {
        return issueLinkTypeCache;
    }

}
