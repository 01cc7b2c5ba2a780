/*
 * Exposes a JSON REST resource under /ajax/config that lets the planner page read and write its
 * settings, both for a whole board and for a single user on a board. Every endpoint carries
 * @AnonymousAllowed, so the REST layer itself does not turn anonymous callers away. Each one calls
 * checkLogin from BaseServlet first, and the endpoints that work with per-user data keep the
 * ApplicationUser it returns. After that, most methods pass path parameters or the JSON body to
 * PluginSettingsHelper and answer with a ConfigResponse or a PostResponse of "Ok".
 * PluginCustomFieldService supplies custom field values for the PM type endpoints,
 * PluginIssueHelperImpl supplies subtask types, and the Jira application properties supply the
 * time tracking settings.
 */
package com.obsabex.jira.simplanner.ajax;

import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.obsabex.jira.simplanner.BaseServlet;
import com.obsabex.jira.simplanner.component.PluginCustomFieldService;
import com.obsabex.jira.simplanner.component.PluginIssueHelperImpl;
import com.obsabex.jira.simplanner.component.PluginSettingsHelper;
import com.obsabex.jira.simplanner.component.PluginSettingsHelperImpl;
import com.obsabex.jira.simplanner.pojo.ActivityColumnConfig;
import com.obsabex.jira.simplanner.pojo.ConfigResponse;
import com.obsabex.jira.simplanner.pojo.PMTypeConfig;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.PostResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * The unchecked-warning suppression applies to the whole class, not to a single method.
 */
@SuppressWarnings("unchecked")
@Path("/ajax/config")
public class SimplannerAjaxConfigServlet extends BaseServlet {

	/**
	 * These collaborators are injected through the constructor. They are the only state the
	 * resource holds, and it shares them across requests.
	 */
	private PluginSettingsHelper settingsHelper;
	private PluginCustomFieldService pluginCustomFieldService;
	private ApplicationProperties appProps;

	public SimplannerAjaxConfigServlet(UserManager userManager, com.atlassian.jira.user.util.UserManager jiraUserManager,
									   LoginUriProvider loginUriProvider, ApplicationProperties appProps,
									   PluginSettingsHelper settingsHelper, PluginCustomFieldService pluginCustomFieldService) {
		super(loginUriProvider, userManager, jiraUserManager);
		this.settingsHelper = settingsHelper;
		this.pluginCustomFieldService = pluginCustomFieldService;
		this.appProps = appProps;
	}

	@GET
	@AnonymousAllowed
	@Path("/clearConfig/{boardId}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response clearConfig(@PathParam("boardId") String boardId, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		checkLogin(request, response);
		// Clears the stored column configuration for the board in the path and answers with an
		// empty string entity.
		settingsHelper.clearColumnConfig(boardId);
		return Response.ok("").build();
	}

	@POST
	@AnonymousAllowed
	@Path("/initColumnConfig")
	@Produces({MediaType.APPLICATION_JSON})
	public Response initColumnConfig(PostData data, @Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
		checkLogin(request, response);
		ConfigResponse configResponse = new ConfigResponse();
		// The headers come from a static field on PluginSettingsHelperImpl, so they are the same
		// for every board.
		configResponse.setHeaders(PluginSettingsHelperImpl.activityColumnHeaders);
		// There are two lookups: first the PM type attribute selected for the board and its
		// projects, then the values of that list-type custom field. The values are copied into a
		// list in the iteration order of the returned map.
		configResponse.setPmTypes(new ArrayList<String>(pluginCustomFieldService.getValuesOfListTypeCustomField(settingsHelper.getSelectedPMTypeAttribute(data.getBoardId(), data.getProjectNames()),
				data.getBoardId(), true).values()));
		// Subtask types come from a static helper, using the project names in the request body.
		configResponse.setSubtaskTypes(PluginIssueHelperImpl.getSubtaskTypesForProjects(data.getProjectNames()));
		return Response.ok(configResponse).build();
	}

	@GET
	@AnonymousAllowed
	@Path("/loadColumnConfig/{boardId}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response loadColumnConfig(@PathParam("boardId") String boardId, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		checkLogin(request, response);
		ConfigResponse configResponse = new ConfigResponse();
		// Only the content field is filled. Headers and PM types stay unset, unlike in
		// initColumnConfig.
		configResponse.setContent(settingsHelper.getActivityColumnConfigsMap(boardId));
		return Response.ok(configResponse).build();
	}

	@POST
	@AnonymousAllowed
	@Path("/saveColumnConfig/{boardId}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response saveColumnConfig(ActivityColumnConfig activityColumnConfig, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		checkLogin(request, response);
		// The board id is read from the request body, not from the {boardId} path segment. The
		// helper first turns the config into a map, and the save also passes the original column
		// name.
		settingsHelper.saveActivityColumnConfig(activityColumnConfig.getBoardId(), settingsHelper.createMapFromActivityColumnConfig(activityColumnConfig), activityColumnConfig.getOriginalColumnName());
		return Response.ok(new PostResponse("Ok")).build();
	}

	@POST
	@AnonymousAllowed
	@Path("/saveColumnSize/{boardId}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response saveColumnSize(Map<String, String> columnSize, @PathParam("boardId") String boardId, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		// Column sizes are kept per user, so the user returned by checkLogin is needed as part of
		// the key.
		ApplicationUser user = checkLogin(request, response);
		settingsHelper.saveColumnSize(boardId, user, columnSize);
		return Response.ok(new PostResponse("Ok")).build();
	}

	@GET
	@AnonymousAllowed
	@Path("/getColumnSize/{boardId}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getColumnSize(@PathParam("boardId") String boardId, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		ApplicationUser user = checkLogin(request, response);
		ConfigResponse configResponse = new ConfigResponse();
		// Reads back the sizes stored by saveColumnSize for this board and the same user.
		configResponse.setColumnSize(settingsHelper.getColumnSize(boardId, user));
		return Response.ok(configResponse).build();
	}

	@POST
	@AnonymousAllowed
	@Path("/saveColumnConfigs")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response saveColumnConfigs(List<ActivityColumnConfig> columnConfigs, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		checkLogin(request, response);
		// Entries are saved one by one in list order, each under its own board id, so one request
		// can update several boards. An empty list saves nothing and still answers "Ok".
		for (ActivityColumnConfig activityColumnConfig : columnConfigs) {
			settingsHelper.saveActivityColumnConfig(activityColumnConfig.getBoardId(), settingsHelper.createMapFromActivityColumnConfig(activityColumnConfig), activityColumnConfig.getOriginalColumnName());
		}
		return Response.ok(new PostResponse("Ok")).build();
	}

	@POST
	@AnonymousAllowed
	@Path("/removeColumnConfig/{columnName}/{boardId}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response removeColumnConfig(@PathParam("columnName") String columnName, @PathParam("boardId") String boardId, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		checkLogin(request, response);
		// Both the column name and the board come from the path, so a column name cannot contain a
		// slash.
		settingsHelper.removeActivityColumnConfig(boardId, columnName);
		return Response.ok(new PostResponse("Ok")).build();
	}

	@POST
	@AnonymousAllowed
	@Path("/loadPMTypeAttributes")
	@Produces({MediaType.APPLICATION_JSON})
	public Response loadPMTypeAttributes(PostData data, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		checkLogin(request, response);
		// The first two constructor arguments are null. The last two are the list-type custom
		// fields for the board's projects and the attribute currently selected for the board.
		return Response.ok(new ConfigResponse(null, null,
				pluginCustomFieldService.getListTypeCustomFieldsForProjects(data.getBoardId(), data.getProjectNames()),
				settingsHelper.getSelectedPMTypeAttribute(data.getBoardId(), data.getProjectNames()))).build();
	}

	@POST
	@AnonymousAllowed
	@Path("/savePMTypeAttribute/{attribute}/{boardId}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response savePMTypeAttribute(@PathParam("attribute") String attribute, @PathParam("boardId") String boardId,
										@Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		checkLogin(request, response);
		// Stores the attribute from the path as the board's selected PM type attribute, which
		// initColumnConfig and loadPMTypeAttributes read back.
		settingsHelper.savePMTypeAttribute(boardId, attribute);
		return Response.ok(new PostResponse("Ok")).build();
	}

	@GET
	@AnonymousAllowed
	@Path("/loadPMConfig/{boardId}/{attribute}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response loadPMConfig(@PathParam("boardId") String boardId, @PathParam("attribute") String attribute, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		checkLogin(request, response);
		// Gets the current values of the custom field named by attribute, and the helper merges
		// them with the PM type configs saved for the board. The pmTypeHeaders static field
		// supplies the headers.
		return Response.ok(new ConfigResponse(
				settingsHelper.getMergedPMTypeConfigs(boardId, new ArrayList<String>(pluginCustomFieldService.getValuesOfListTypeCustomField(attribute, boardId, true).values()), attribute),
				PluginSettingsHelperImpl.pmTypeHeaders)).build();
	}

	@POST
	@AnonymousAllowed
	@Path("/savePMTypeConfig")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response savePMTypeConfig(PMTypeConfig pmTypeConfig, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		checkLogin(request, response);
		// The board and the attribute key come from the body. The helper turns the config into a
		// map before it is saved.
		settingsHelper.savePMTypeConfig(pmTypeConfig.getBoardId(), settingsHelper.createMapFromPMTypeConfig(pmTypeConfig), pmTypeConfig.getJiraAttribute());
		return Response.ok(new PostResponse("Ok")).build();
	}

	@POST
	@AnonymousAllowed
	@Path("/saveProperty/{propName}/{propValue}/{boardId}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response saveProperty(@PathParam("boardId") String boardId, @PathParam("propName") String propName, @PathParam("propValue") String propValue, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		checkLogin(request, response);
		// All three values come from path segments, so none of them can contain a slash. The
		// property is stored for the board, not per user.
		settingsHelper.saveProperty(boardId, propName, propValue);
		return Response.ok(new PostResponse("Ok")).build();
	}

	@POST
	@AnonymousAllowed
	@Path("/savePropertyForUser/{propName}/{propValue}/{boardId}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response savePropertyForUser(@PathParam("boardId") String boardId, @PathParam("propName") String propName, @PathParam("propValue") String propValue, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		ApplicationUser user = checkLogin(request, response);
		// This is the per-user form of saveProperty: the value is stored for the board together
		// with the user returned by checkLogin.
		settingsHelper.savePropertyForUser(boardId, propName, propValue, user);
		return Response.ok(new PostResponse("Ok")).build();
	}

	@POST
	@AnonymousAllowed
	@Path("/loadProperties")
	@Produces({MediaType.APPLICATION_JSON})
	public Response loadProperties(PostData postData, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		ApplicationUser user = checkLogin(request, response);
		ConfigResponse configResponse = new ConfigResponse();
		// Combines the subtask types for the body's projects with all properties the helper
		// returns for the board and this user.
		configResponse.setSubtaskTypes(PluginIssueHelperImpl.getSubtaskTypesForProjects(postData.getProjectNames()));
		configResponse.setProperties(settingsHelper.getAllProperties(postData.getBoardId(), user));
		return Response.ok(configResponse).build();
	}

	@POST
	@AnonymousAllowed
	@Path("/saveReportConfig/{boardId}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response saveReportConfig(Map<String, String> reportConfig, @PathParam("boardId") String boardId,
									 @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		checkLogin(request, response);
		// The whole report config map from the body is stored for the board in the path.
		settingsHelper.saveReportConfig(boardId, reportConfig);
		return Response.ok(new PostResponse("Ok")).build();
	}

	@GET
	@AnonymousAllowed
	@Path("/loadReportConfig/{boardId}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response loadReportConfig(@PathParam("boardId") String boardId,
									 @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		checkLogin(request, response);
		ConfigResponse configResponse = new ConfigResponse();
		// The report config is returned in the same properties field that loadProperties uses.
		configResponse.setProperties(settingsHelper.getReportConfig(boardId));
		return Response.ok(configResponse).build();
	}

	@GET
	@AnonymousAllowed
	@Path("/getTimeTrackingSettings")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getTimeTrackingSettings(@Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		checkLogin(request, response);
		ConfigResponse configResponse = new ConfigResponse();
		Map<String, String> timeTrackingConfig = new HashMap<String, String>();
		// Both values are read from the Jira application properties, so they are the same for
		// every board and user. They are returned as the strings appProps gives back.
		timeTrackingConfig.put("daysPerWeek", appProps.getString("jira.timetracking.days.per.week"));
		timeTrackingConfig.put("hoursPerDay", appProps.getString("jira.timetracking.hours.per.day"));
		configResponse.setProperties(timeTrackingConfig);
		return Response.ok(configResponse).build();
	}

	@POST
	@AnonymousAllowed
	@Path("/saveColumnSettings/{boardId}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response saveColumnSettings(List<String> hiddenColumns, @PathParam("boardId") String boardId,
									   @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		ApplicationUser user = checkLogin(request, response);
		// The list of hidden columns is stored for the board and the current user.
		settingsHelper.saveHiddenColumns(boardId, hiddenColumns, user);
		return Response.ok(new PostResponse("Ok")).build();
	}

	@POST
	@AnonymousAllowed
	@Path("/saveCustomFieldSettings/{boardId}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response saveCustomFieldSettings(List<String> customFieldColumns, @PathParam("boardId") String boardId,
									   @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		ApplicationUser user = checkLogin(request, response);
		// The chosen custom field columns are stored for the board and the current user.
		settingsHelper.saveCustomFieldColumns(boardId, customFieldColumns, user);
		return Response.ok(new PostResponse("Ok")).build();
	}

	@GET
	@AnonymousAllowed
	@Path("/getSavedQuickFilters/{boardId}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response getSavedQuickFilters(@PathParam("boardId") String boardId,
	                    @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		ApplicationUser user = checkLogin(request, response);
		ConfigResponse configResponse = new ConfigResponse();
		// The quick filter status is read for the board and the current user and returned in the
		// filters field.
		configResponse.setFilters(settingsHelper.getQuickFilterStatus(boardId, user));
		return Response.ok(configResponse).build();
	}

}
