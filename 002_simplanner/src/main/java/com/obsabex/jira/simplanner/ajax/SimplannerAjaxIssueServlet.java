/*
 * JAX-RS resource under /ajax/issue that applies edits made in the planner table: saving rows,
 * deleting issues, moving issues to a new parent, reordering, changing the issue type, and undo.
 * Each endpoint resolves the caller with checkLogin, hands the JSON body to PluginJiraProxy, and
 * turns the returned ActionResult into a PostResponse through answer, which always builds a 200
 * response, so failures are reported in the body. @AnonymousAllowed only lets requests through the
 * REST layer; checkLogin still refuses anonymous callers. save passes, undo reads and undoCount
 * counts the history group built by historyGroupId, and the table servlet reads the same group, so
 * its key format has to stay the same everywhere.
 */
package com.obsabex.jira.simplanner.ajax;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.obsabex.jira.simplanner.BaseServlet;
import com.obsabex.jira.simplanner.component.HistoryService;
import com.obsabex.jira.simplanner.component.PluginJiraProxy;
import com.obsabex.jira.simplanner.pojo.ActionResult;
import com.obsabex.jira.simplanner.pojo.MigrateData;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.PostResponse;
import com.obsabex.jira.simplanner.pojo.SimpleModifyData;

import java.io.IOException;
import java.util.List;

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

import org.apache.commons.lang.StringUtils;

/**
 * Issue changes from the planner table. Undo history is kept per user and board.
 */
@Path("/ajax/issue")
public class SimplannerAjaxIssueServlet extends BaseServlet {

	/**
	 * Carries out every issue change; undo passes it to the history service so undone steps go
	 * through the same proxy.
	 */
	private PluginJiraProxy jiraProxy;
	private HistoryService historyService;

	public SimplannerAjaxIssueServlet(UserManager userManager, com.atlassian.jira.user.util.UserManager jiraUserManager,
									  LoginUriProvider loginUriProvider, PluginJiraProxy jiraProxy, HistoryService historyService) {
		super(loginUriProvider, userManager, jiraUserManager);
		this.jiraProxy = jiraProxy;
		this.historyService = historyService;
	}

	@POST
	@AnonymousAllowed
	@Path("/save")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response save(List<PostData> datas, @Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
		ApplicationUser user = checkLogin(request, response);
		// The board id comes only from the first item, so a batch is treated as belonging to that
		// one board; an empty list fails at get(0) before anything is changed.
		return answer(jiraProxy.processMultiple(datas, user, historyGroupId(user, datas.get(0).getBoardId())));
	}

	@POST
	@AnonymousAllowed
	@Path("/delete/{issueId}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response delete(PostData data, @PathParam("issueId") Long issueId, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws IOException {
		// Deletes only the issue with this id, not its children.
		return answer(jiraProxy.deleteIssueWithoutChildren(checkLogin(request, response), issueId, data));
	}

	@POST
	@AnonymousAllowed
	@Path("/deleteWithSubtasks")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response deleteWithSubtasks(PostData data, @Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
		return answer(jiraProxy.deleteIssuesWithSubtaskChildren(checkLogin(request, response), data));
	}

	@POST
	@AnonymousAllowed
	@Path("/deleteWithChildren/{issueId}")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response deleteWithChildren(PostData data, @PathParam("issueId") Long issueId, @Context HttpServletRequest request,
									   @Context HttpServletResponse response) throws IOException {
		// Unlike delete, this removes the issue together with its children.
		return answer(jiraProxy.deleteIssueWithChildren(checkLogin(request, response), issueId, null, data));
	}

	@POST
	@AnonymousAllowed
	@Path("/migrate")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response migrate(MigrateData data, @Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
		return answer(jiraProxy.migrateIssues(checkLogin(request, response), data));
	}

	@POST
	@AnonymousAllowed
	@Path("/reorder")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response reorder(MigrateData data, @Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
		// This proxy call takes the data first and the user second, the reverse of migrateIssues.
		return answer(jiraProxy.reorderIssues(data, checkLogin(request, response)));
	}

	@POST
	@AnonymousAllowed
	@Path("/setIssueType")
	@Consumes({MediaType.APPLICATION_JSON})
	@Produces({MediaType.APPLICATION_JSON})
	public Response setIssueType(SimpleModifyData data, @Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
		return answer(jiraProxy.setIssueType(data, checkLogin(request, response)));
	}

	@POST
	@AnonymousAllowed
	@Path("/undo/{boardId}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response undo(@PathParam("boardId") String boardId, @Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
		ApplicationUser user = checkLogin(request, response);
		ActionResult result = new ActionResult();
		// The errors returned by undoLast are the whole content of the result; its rows and reload
		// flag keep their ActionResult defaults.
		result.setErrors(historyService.undoLast(historyGroupId(user, boardId), user, jiraProxy));
		return answer(result);
	}

	@GET
	@AnonymousAllowed
	@Path("/undoCount/{boardId}")
	@Produces({MediaType.APPLICATION_JSON})
	public Response undoCount(@PathParam("boardId") String boardId, @Context HttpServletRequest request, @Context HttpServletResponse response) throws IOException {
		// The body is a bare number: the size of the same history group that undo takes its
		// entries from.
		return Response.ok(historyService.getUndoHistory(historyGroupId(checkLogin(request, response), boardId)).size()).build();
	}

	/** The undo history group of a user on a board. */
	public static String historyGroupId(ApplicationUser user, String boardId) {
		return user.getKey() + "_" + boardId;
	}

	private Response answer(ActionResult result) {
		// Errors are joined with newlines into the message, and "Ok" is sent when there are none;
		// the error flag and the reload flag are copied from the result.
		PostResponse postResponse = new PostResponse(result.hasErrors() ? StringUtils.join(result.getErrors(), "\n") : "Ok", result.hasErrors(), true,
				result.isReloadTable());
		// Rows and the deleted-issue count are copied over separately, since the constructor does
		// not take them.
		postResponse.setRows(result.getRows());
		postResponse.setDeletedIssueCount(result.getDeletedIssueCount());
		return Response.ok(postResponse).build();
	}
}
