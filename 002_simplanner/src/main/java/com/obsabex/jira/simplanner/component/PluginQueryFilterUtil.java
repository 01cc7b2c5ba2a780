/*
 * Builds parts of the board's JQL search on Jira's clause builders. Quick filters are ANDed onto
 * the base query, while epics and prefixed subtasks are ORed in as bracketed sub-clauses. The JQL
 * text is parsed by the version-dependent service, and createProjectsClause supplies the project
 * suffix.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.jql.builder.JqlClauseBuilder;
import com.atlassian.jira.jql.builder.JqlOrderByBuilder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;
import com.atlassian.query.order.SearchSort;
import com.obsabex.jira.simplanner.optional.JiraVersionDependentService;
import com.obsabex.jira.simplanner.pojo.ActivityColumnConfig;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.QuickFilter;

import java.util.List;

public class PluginQueryFilterUtil {
	/**
	 * The first unparseable filter stops the loop with false, yet clauses already added by earlier
	 * filters stay in the builders.
	 */
	public static boolean appendFilters(
			ApplicationUser user,
			JiraVersionDependentService searchService,
			PostData data,
			JqlClauseBuilder baseClauseBuilder,
			JqlOrderByBuilder baseOrderByBuilder) {
		boolean result = true;
		Query filterQuery = null;
		for (QuickFilter filter : data.getFilters()) {
			if(filter.getValue() != null && !filter.getValue().isEmpty()){
				filterQuery = searchService.parseQuery(user, filter.getValue());
				if(filterQuery != null){
					baseClauseBuilder.and().addClause(filterQuery.getWhereClause());
					for(SearchSort searchSort: filterQuery.getOrderByClause().getSearchSorts()){
						baseOrderByBuilder.addSortForFieldName(searchSort.getField(), searchSort.getSortOrder(), false);
					}
				}else{
					result = false;
					break;
				}
			}
		}
		return result;
	}
	
	public static void showAllEpics(ApplicationUser user,
			JiraVersionDependentService searchService, PostData data,
			JqlClauseBuilder baseClauseBuilder, String projectClause) {
		// With projects A and B, this parses type = Epic and project in ("A","B"). A null project
		// clause admits epics of every project.
		StringBuilder epicBuilder = new StringBuilder(
				"type = Epic");
		if (projectClause != null) {
			epicBuilder.append(projectClause);
		}
		Query filterQuery = searchService.parseQuery(user, epicBuilder.toString());
		baseClauseBuilder.or().sub().addClause(filterQuery.getWhereClause()).endsub();
	}
	
	public static void showQuickSubtasks(ApplicationUser user,
			JiraVersionDependentService searchService, PostData data,
			JqlClauseBuilder baseClauseBuilder, String projectClause) {
		StringBuilder subtaskBuilder = new StringBuilder("type in subTaskIssueTypes()");
		List<ActivityColumnConfig> autoSubtasks = PluginComponentManager.getSettingsHelper().getActivityColumnConfigs(data.getBoardId());
		// With prefixes QA and Dev, the text gains and (summary ~ "QA " or summary ~ "Dev "), and
		// the trailing or is stripped before the bracket closes.
		if(autoSubtasks != null && !autoSubtasks.isEmpty()){
			if(projectClause != null){
				subtaskBuilder.append(projectClause);
			}
			subtaskBuilder.append(" and (");
			for (ActivityColumnConfig config: autoSubtasks) {
				subtaskBuilder.append("summary ~ \"" + escapeJqlString(String.valueOf(config.getSubtaskPrefix())) + " \" or ");
			}
			Query filterQuery = searchService.parseQuery(user, subtaskBuilder.toString().replaceAll(" or $", "") + ")");
			baseClauseBuilder.or().sub().addClause(filterQuery.getWhereClause()).endsub();
		}
	}
	
	public static String createProjectsClause(List<String> projects) {
		StringBuilder projectNames = new StringBuilder();
		for (String projectName : projects) {
			projectNames.append("\"" + escapeJqlString(String.valueOf(projectName)) + "\",");
		}
		// An empty list returns null, so callers add no project condition; for A and B the result
		// is and project in ("A","B").
		if(projectNames.length()>0){
			return " and project in (" + projectNames.toString().replaceAll(",$", "") + ")";
		}else{
			return null;
		}
	}
	
	// escapes backslashes and quotes so the value stays inside a quoted JQL string
	private static String escapeJqlString(String value) {
		// Backslashes are doubled first, so the backslash put before a quote is not doubled again.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
}
