/*
 * Exposes the grid's issue operations as JSON endpoints under /issue. Each endpoint first calls
 * checkLogin, which resolves the Jira user and throws UnauthorisedException for an anonymous or
 * unpermitted caller. So although @AnonymousAllowed lets the request in, no service runs without a
 * permitted user. The row, save and paste endpoints then load the workbook without its data and
 * pass it with the user to the content or issue service, while delete, history, priorities and
 * statuses call their service directly.
 */
package com.obsabex.jira.jexcel.servlet;

import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.obsabex.jira.jexcel.component.ChangeHistoryService;
import com.obsabex.jira.jexcel.component.ContentService;
import com.obsabex.jira.jexcel.component.IssueService;
import com.obsabex.jira.jexcel.component.JiraEntityHelper;
import com.obsabex.jira.jexcel.component.PropertyService;
import com.obsabex.jira.jexcel.component.WorkbookService;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentServiceAccessor;
import com.obsabex.jira.jexcel.pojo.DeleteResponse;
import com.obsabex.jira.jexcel.pojo.JexcelChangeHistoryItem;
import com.obsabex.jira.jexcel.pojo.MultiRows;
import com.obsabex.jira.jexcel.pojo.PluginPriority;
import com.obsabex.jira.jexcel.pojo.Row;
import com.obsabex.jira.jexcel.pojo.RowValidationWrapper;

import java.util.ArrayList;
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

/**
 * Issue operations of the grid: refresh a row, save edits, paste, delete, cell history, priorities and statuses.
 */
@Path("/issue")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes(MediaType.APPLICATION_JSON)
public class JexcelIssueServlet extends BaseServlet
{
	private final IssueService issueService;
	private final ContentService contentService;
	private final WorkbookService workbookService;
	private final ChangeHistoryService changeHistoryService;
	private final JiraEntityHelper jiraEntityHelper;
	private final JiraVersionDependentServiceAccessor versionDependentServiceAccessor;

	public JexcelIssueServlet(LoginUriProvider loginUriProvider, UserManager userManager, com.atlassian.jira.user.util.UserManager jiraUserManager, PropertyService propertyService,
			IssueService issueService, ContentService contentService, WorkbookService workbookService, ChangeHistoryService changeHistoryService,
			JiraEntityHelper jiraEntityHelper, JiraVersionDependentServiceAccessor versionDependentServiceAccessor)
	{
		super(loginUriProvider, userManager, jiraUserManager, propertyService);
		this.issueService = issueService;
		this.contentService = contentService;
		this.workbookService = workbookService;
		this.changeHistoryService = changeHistoryService;
		this.jiraEntityHelper = jiraEntityHelper;
		this.versionDependentServiceAccessor = versionDependentServiceAccessor;
	}

	@GET
	@AnonymousAllowed
	@Path("/row/{workbookId}/{issueId}")
	public Row refreshRow(@PathParam("workbookId") int workbookId, @PathParam("issueId") Long issueId, @Context HttpServletRequest request,
			@Context HttpServletResponse response) throws ColumnLayoutStorageException, ColumnLayoutException
	{
		// Runs before the workbook lookup, so an unauthorised caller fails with 401 before
		// anything is read. It also sets the cell link context from this request's context path.
		ApplicationUser user = checkLogin(request, response);
		// Rebuilds the row for issueId against the workbook definition fetched by
		// findWorkbookWithoutData, not against a loaded grid.
		return contentService.createRowFromIssue(user, workbookService.findWorkbookWithoutData(user, workbookId), issueId, true);
	}

	@POST
	@AnonymousAllowed
	@Path("/save")
	public List<RowValidationWrapper> save(MultiRows rows, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws ColumnLayoutStorageException, ColumnLayoutException
	{
		ApplicationUser user = checkLogin(request, response);
		// The workbook is picked by the workbookId in the body, and the service's list of
		// RowValidationWrapper goes back to the client as is.
		return issueService.createOrEditIssueMultiple(user, workbookService.findWorkbookWithoutData(user, rows.getWorkbookId()), rows.getRows());
	}

	@POST
	@AnonymousAllowed
	@Path("/paste")
	public List<RowValidationWrapper> paste(MultiRows rows, @Context HttpServletRequest request, @Context HttpServletResponse response)
			throws ColumnLayoutStorageException, ColumnLayoutException, FieldException
	{
		ApplicationUser user = checkLogin(request, response);
		// validateIssuesFromClipboard fills this list instead of returning one, so the list must
		// exist before the call. If the service adds nothing, an empty list is returned.
		List<RowValidationWrapper> result = new ArrayList<RowValidationWrapper>();
		issueService.validateIssuesFromClipboard(user, workbookService.findWorkbookWithoutData(user, rows.getWorkbookId()), rows.getRows(), result);
		return result;
	}

	@POST
	@AnonymousAllowed
	@Path("/delete")
	public DeleteResponse delete(List<Long> issueIds, @Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		// Java evaluates the checkLogin argument first, so an unauthorised call throws before
		// deleteIssuesWithChildren runs.
		return issueService.deleteIssuesWithChildren(checkLogin(request, response), issueIds);
	}

	@GET
	@AnonymousAllowed
	@Path("/history/{issueId}/{field}")
	public List<JexcelChangeHistoryItem> history(@PathParam("issueId") Long issueId, @PathParam("field") String field, @Context HttpServletRequest request,
			@Context HttpServletResponse response)
	{
		ApplicationUser user = checkLogin(request, response);
		// The issue is loaded for this user through the service that matches the running Jira
		// version, and field is handed on exactly as it came in the path.
		return changeHistoryService.getHistoryForField(versionDependentServiceAccessor.getJiraVersionDependentService().getIssue(user, issueId), field);
	}

	@GET
	@AnonymousAllowed
	@Path("/priorities")
	public List<PluginPriority> priorities(@Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		// The returned user isn't needed here; the call is made only for its access check and its
		// 401 on failure.
		checkLogin(request, response);
		return jiraEntityHelper.getPriorities();
	}

	@GET
	@AnonymousAllowed
	@Path("/statuses")
	public List<PluginPriority> statuses(@Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		checkLogin(request, response);
		return jiraEntityHelper.getStatuses();
	}
}
