package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.simplanner.pojo.GetResponse;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.Row;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the planner table and single rows from posted board data for a user.
 */
public interface TableContentBuilder {
	GetResponse createTable(PostData postData,ApplicationUser applicationUser);
	Row createRow(PostData postData,ApplicationUser applicationUser);
	/**
	 * Adds an issue's estimates to the given row; the sub-task type names and the standard issue
	 * types of each project, by project name, are passed in by the caller.
	 */
	void populateEstimationWithStrategy(Issue issue, Row row, PostData postData, List<String> subtaskTypes,
			Map<String, Set<String>> standardIssueTypes);
	

}
