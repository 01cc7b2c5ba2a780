/*
 * Builds the report row by searching with JQL for unresolved issues in the posted projects. It
 * then sums the original estimates of their unresolved sub-tasks, grouped by the text value of a
 * custom field whose name comes from the board settings. The search runs through the
 * version-dependent service as the given user, with no paging limit. The result is a single Row
 * whose dynamic columns map each type text to its total, with "without type" for sub-tasks that
 * lack the field or its value.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.obsabex.jira.simplanner.optional.JiraVersionDependentService;
import com.obsabex.jira.simplanner.optional.JiraVersionDependentServiceAccessor;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.Row;

import java.util.ArrayList;
import java.util.List;

public class ReportContentBuilderImpl implements ReportContentBuilder {

	private final CustomFieldManager customFieldManager;
	private final JiraVersionDependentService versionDependentService;

	public ReportContentBuilderImpl(final CustomFieldManager customFieldManager,
			final JiraVersionDependentServiceAccessor versionDependentServiceAccessor) {
		this.customFieldManager = customFieldManager;
		// The service is resolved once here and reused for every parse and search.
		this.versionDependentService = versionDependentServiceAccessor.getJiraVersionDependentService();
	}

	@Override
	public List<Row> getReportData(PostData postData, ApplicationUser applicationUser) {

		List<String> projectNames = postData.getProjectNames();
		List<Row> table = new ArrayList<Row>();
		// For the names A and O'Neil the query becomes project IN ('A', 'O\'Neil') AND resolution
		// IS EMPTY.
		StringBuilder source = new StringBuilder("project IN (");

		// The prefix is empty before the first name and a comma after it, so no separator leads or
		// trails.
		String prefix = "";
		for (String projectName : projectNames) {
			source.append(prefix);
			prefix = ", ";
			// escape backslashes and quotes so the name stays inside the JQL string literal
			source.append("'" + String.valueOf(projectName).replace("\\", "\\\\").replace("'", "\\'") + "'");
		}
		source.append(") AND resolution IS EMPTY");

		SearchResults searchResult = null;

		Query query = versionDependentService.parseQuery(applicationUser, source.toString());

		// Unlimited paging returns every match in one result instead of a first page.
		PagerFilter pagerFilter = PagerFilter.getUnlimitedFilter();

		try {
			// Perform search
			searchResult = versionDependentService.search(applicationUser, query, pagerFilter);
		} catch (SearchException e) {
			// SearchException is checked, so it is wrapped in an unchecked exception and the
			// method returns no result.
			throw new IllegalStateException("Search failed", e);
		}
		List<Issue> result = searchResult.getIssues();
		Row estimatesPerLabel = new Row();

		String pmTypeAttributeName = PluginComponentManager.getSettingsHelper()
				.getSelectedPMTypeAttribute(postData.getBoardId(), postData.getProjectNames());
		String pmType = null;
		CustomField cf = null;
		// Only sub-tasks of unresolved parents are summed, and resolved sub-tasks are skipped below.
		for (Issue issue : result) {
			for (Issue subTask : issue.getSubTaskObjects()) {
				if (subTask.getResolutionId() != null) {
					continue;
				} else {
					cf = null;
					if (pmTypeAttributeName != null) {
						cf = customFieldManager.getCustomFieldObjectByName(pmTypeAttributeName);
						if (cf != null) {
							// Concatenating with "" turns a null field value into the text "null",
							// which the check below then maps to "without type".
							pmType = subTask.getCustomFieldValue(cf) + "";
						}
					}
					if (pmType == null || pmType.equals("null"))
						pmType = "without type";

					// Totals build up in the row's dynamic columns. For example, estimates of 3600
					// and 1800 under type Dev give Dev = 5400.0. A sub-task without an original
					// estimate adds nothing, not even a key.
					Double estimate = estimatesPerLabel.getDynamicColumns().get(pmType);
					if (subTask.getOriginalEstimate() != null) {
						if (estimate == null) {
							estimatesPerLabel.getDynamicColumns().put(pmType, subTask.getOriginalEstimate().doubleValue());
						} else
							estimatesPerLabel.getDynamicColumns().put(pmType,
									estimate + subTask.getOriginalEstimate().longValue());
					}
				}
			}
		}
		// Keeps the row non-empty when nothing was summed, giving {without type = 0.0}.
		if (estimatesPerLabel.getDynamicColumns().keySet().size() == 0)
			estimatesPerLabel.getDynamicColumns().put("without type", 0.0);
		table.add(estimatesPerLabel);
		return table;
	}
}
