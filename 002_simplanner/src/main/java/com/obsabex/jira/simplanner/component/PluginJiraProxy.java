/*
 * Declares the Jira-side operations the planner calls: creating, editing, deleting, reordering,
 * migrating and retyping issues, plus looking up versions and the rank field. Each of these
 * mutating operations takes the acting user and reports back through an ActionResult, and several
 * also take a historyGroupId alongside the request data.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.simplanner.pojo.ActionResult;
import com.obsabex.jira.simplanner.pojo.MigrateData;
import com.obsabex.jira.simplanner.pojo.PlangleVersion;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.SimpleModifyData;

import java.util.List;
import java.util.Map;

public interface PluginJiraProxy {

	ActionResult processData(PostData data, ApplicationUser loggedInUser, String historyGroupId);

	ActionResult processMultiple(List<PostData> datas, ApplicationUser loggedInUser, String historyGroupId);
	
	ActionResult reorderIssues(MigrateData data, ApplicationUser loggedInUser);

	ActionResult editIssue(PostData data, ApplicationUser loggedInUser, String historyGroupId);

	ActionResult createIssue(ApplicationUser applicationUser, PostData data);

	ActionResult createSameLineSubtask(PostData data, ApplicationUser applicationUser);

	ActionResult editSameLineSubtask(PostData data, Long subtaskId, ApplicationUser user, String historyGroupId);

	ActionResult deleteIssueWithoutChildren(ApplicationUser user, Long deletedIssueId, PostData data);

	ActionResult deleteIssuesWithSubtaskChildren(ApplicationUser user, PostData data);

	ActionResult deleteIssueWithChildren(ApplicationUser user, Long deletedIssueId, List<Long> deleted, PostData data);

	ActionResult migrateIssues(ApplicationUser loggedInUser, MigrateData data);

	/**
	 * PluginIssueHelperImpl.collectMissingStories reads this field's numeric id to rank stories
	 * through RankComparator.
	 */
	CustomField getRankField();
	
	Map<String, List<PlangleVersion>> getVersions(List<String> projectNames, ApplicationUser appUser);

	ActionResult setIssueType(SimpleModifyData data, ApplicationUser user);

}
