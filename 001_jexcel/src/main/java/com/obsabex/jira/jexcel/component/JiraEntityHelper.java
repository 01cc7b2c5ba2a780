/*
 * Declares lookups and creation helpers for Jira entities used while reading and writing rows:
 * finding a row's project, finding or creating versions and components by name, resolving security
 * levels and issue link types, listing priorities and statuses as plugin priority objects,
 * splitting a project's issue types into standard and subtask names, and formatting numbers for a
 * user.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.bc.project.component.ProjectComponent;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.pojo.PluginPriority;
import com.obsabex.jira.jexcel.pojo.Row;
import com.obsabex.jira.jexcel.pojo.RowValidationWrapper;

import java.util.List;
import java.util.Set;

public interface JiraEntityHelper {

	Project getProject(Issue issue, Row row, RowValidationWrapper validationWrapper);

	Long findVersionByName(Long projectId, String value);

	Version createVersion(Project project, String value);

	Long findComponentByName(String value, Long projectId);

	Long findSecurityLevelByName(String value);

	ProjectComponent createComponent(Project project, String value, ApplicationUser remoteUser);

	/**
	 * When appendH is true the result gets an "h" suffix.
	 */
	String getNumericAsString(ApplicationUser user, Object value, boolean appendH);

	List<PluginPriority> getPriorities();

	List<PluginPriority> getStatuses();

	Long getIssueLinkTypeId(String value);

	Set<String> getIssueTypesForProject(Project project);

	Set<String> getSubtaskTypesForProject(Project project);

	String getInwardDescription(Long typeId);

	String getOutwardDescription(Long typeId);
	
}
