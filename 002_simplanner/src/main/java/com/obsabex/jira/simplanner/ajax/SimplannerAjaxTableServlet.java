/*
 * Supplies the data the planner page needs under /ajax/table. load builds the issue table with
 * TableContentBuilder and then fills the same GetResponse with the rest of what the client needs
 * to show and edit it: columns, sub-task and PM types, the user's board properties, rank field,
 * remaining undo steps, versions, supported custom fields and required fields. versions and report
 * are lighter endpoints, returning only a project's versions or the report data. Every endpoint
 * resolves the caller with checkLogin before reading any data, so an anonymous request fails
 * before any lookup.
 */
package com.obsabex.jira.simplanner.ajax;

import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.obsabex.jira.simplanner.BaseServlet;
import com.obsabex.jira.simplanner.component.HistoryService;
import com.obsabex.jira.simplanner.component.PluginCustomFieldService;
import com.obsabex.jira.simplanner.component.PluginIssueHelperImpl;
import com.obsabex.jira.simplanner.component.PluginJiraProxy;
import com.obsabex.jira.simplanner.component.PluginSettingsHelper;
import com.obsabex.jira.simplanner.component.PluginSettingsHelperImpl;
import com.obsabex.jira.simplanner.component.ReportContentBuilder;
import com.obsabex.jira.simplanner.component.TableContentBuilder;
import com.obsabex.jira.simplanner.pojo.GetResponse;
import com.obsabex.jira.simplanner.pojo.PostData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The planner table of a board, its project versions and its PM type report.
 */
@Path("/ajax/table")
public class SimplannerAjaxTableServlet extends BaseServlet {

	private TableContentBuilder tableBuilder;
	private ReportContentBuilder reportBuilder;
	private PluginJiraProxy jiraProxy;
	private PluginSettingsHelper settingsHelper;
	private PluginCustomFieldService pluginCustomFieldService;
	private PluginIssueHelperImpl issueHelper;
	private HistoryService historyService;

	public SimplannerAjaxTableServlet(UserManager userManager, com.atlassian.jira.user.util.UserManager jiraUserManager,
									  LoginUriProvider loginUriProvider, TableContentBuilder tableBuilder, ReportContentBuilder reportBuilder,
									  PluginJiraProxy jiraProxy, PluginSettingsHelper settingsHelper, PluginCustomFieldService pluginCustomFieldService,
									  PluginIssueHelperImpl issueHelper, HistoryService historyService) {
		super(loginUriProvider, userManager, jiraUserManager);
		this.tableBuilder = tableBuilder;
		this.reportBuilder = reportBuilder;
		this.jiraProxy = jiraProxy;
		this.settingsHelper = settingsHelper;
		this.pluginCustomFieldService = pluginCustomFieldService;
		this.issueHelper = issueHelper;
		this.historyService = historyService;
	}

	@POST
	@AnonymousAllowed
	@Path("/load")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response load(PostData data, @Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
		ApplicationUser user = checkLogin(request, response);
		GetResponse table = tableBuilder.createTable(data, user);
		String boardId = data.getBoardId();
		// The PM type attribute is resolved once and used twice: as the custom field whose list
		// values become pmTypes, and as the attribute name sent to the client.
		String pmTypeAttribute = settingsHelper.getSelectedPMTypeAttribute(boardId, data.getProjectNames());
		// The per-board, per-user properties are read once and then used for both the default
		// sub-task type and the delete confirmation.
		Map<String, String> props = settingsHelper.getAllProperties(boardId, user);
		CustomField rankField = jiraProxy.getRankField();
		table.setColumns(settingsHelper.getAllColumnsForBoard(data, user));
		table.setSubtaskTypes(PluginIssueHelperImpl.getSubtaskTypesForProjects(data.getProjectNames()));
		// The map's values are copied into a list in the map's iteration order, so the client
		// receives a plain array of names.
		table.setPmTypes(new ArrayList<String>(pluginCustomFieldService.getValuesOfListTypeCustomField(pmTypeAttribute, boardId, true).values()));
		table.setPmTypeAttributeName(pmTypeAttribute);
		table.setDefaultSubtaskType(props.get(PluginSettingsHelperImpl.SUBTASKTYPE_PROP_NAME));
		// Boolean.valueOf gives false for a missing (null) property, so delete confirmation is off
		// unless the stored value is "true", in any letter case.
		table.setConfirmDelete(Boolean.valueOf(props.get(PluginSettingsHelperImpl.CONFIRM_DELETE_PROP_NAME)));
		// Uses the same group key as the issue servlet's undo endpoints, so the page starts with
		// the number of steps undo can actually take back.
		table.setNumberOfRemainingUndoActions(historyService.getUndoHistory(SimplannerAjaxIssueServlet.historyGroupId(user, boardId)).size());
		table.setStandardIssueTypes(issueHelper.getIssueTypesForBoard(data.getProjectNames()));
		// When no rank field exists, both its id and its name are sent as null instead of failing.
		table.setRankFieldId(rankField == null ? null : rankField.getIdAsLong());
		table.setRankFieldName(rankField == null ? null : rankField.getName());
		table.setColumnSize(settingsHelper.getColumnSize(boardId, user));
		table.setSupportedCustomFields(pluginCustomFieldService.getSupportedCustomFieldsForProjects(data, user));
		table.setVersions(jiraProxy.getVersions(data.getProjectNames(), user));
		table.setRequiredFieldsByPrj(issueHelper.getRequiredFields(data));
		return Response.ok(table).build();
	}

	@POST
	@AnonymousAllowed
	@Path("/versions")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response versions(PostData data, @Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
		// Returns only the versions, so the client can refresh them without reloading the table.
		return Response.ok(jiraProxy.getVersions(data.getProjectNames(), checkLogin(request, response))).build();
	}

	@POST
	@AnonymousAllowed
	@Path("/report")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response report(PostData data, @Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
		return Response.ok(reportBuilder.getReportData(data, checkLogin(request, response))).build();
	}
}
