/*
 * Serves workbook operations as JSON REST resources under /workbook. Each handler first gets the
 * calling user from checkLogin, inherited from BaseServlet, then passes that user and the request
 * data to WorkbookService, FilterService or ColumnService. Create, show-resolved and the column
 * handlers chain several service calls in a fixed order, while the other handlers make a single
 * call. Handlers that only change state answer an empty 200, and the rest return the workbook,
 * filters or columns to be written as JSON.
 */
package com.obsabex.jira.jexcel.servlet;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.obsabex.jira.jexcel.component.ColumnService;
import com.obsabex.jira.jexcel.component.FilterService;
import com.obsabex.jira.jexcel.component.PropertyService;
import com.obsabex.jira.jexcel.component.WorkbookService;
import com.obsabex.jira.jexcel.exception.ValidationException;
import com.obsabex.jira.jexcel.pojo.ColumnsWrapper;
import com.obsabex.jira.jexcel.pojo.Filter;
import com.obsabex.jira.jexcel.pojo.JexcelProductVersion;
import com.obsabex.jira.jexcel.pojo.OpenWorkbooks;
import com.obsabex.jira.jexcel.pojo.Workbook;
import com.obsabex.jira.jexcel.pojo.WorkbookData;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Workbooks: saved filters, create, open, save, delete, show resolved and columns.
 */
@Path("/workbook")
@Produces({ MediaType.APPLICATION_JSON })
@Consumes(MediaType.APPLICATION_JSON)
public class JexcelWorkbookServlet extends BaseServlet
{
	// Set once in the constructor and only read afterwards; the login and user collaborators live
	// in BaseServlet instead.
	private final WorkbookService workbookService;
	private final FilterService filterService;
	private final ColumnService columnService;

	// Takes both the SAL UserManager and the Jira UserManager, passes them with the login provider
	// and PropertyService up to BaseServlet, and keeps the three services.
	public JexcelWorkbookServlet(LoginUriProvider loginUriProvider, UserManager userManager, com.atlassian.jira.user.util.UserManager jiraUserManager, PropertyService propertyService, WorkbookService workbookService, FilterService filterService, ColumnService columnService)
	{
		super(loginUriProvider, userManager, jiraUserManager, propertyService);
		this.workbookService = workbookService;
		this.filterService = filterService;
		this.columnService = columnService;
	}

	@GET
	@AnonymousAllowed
	@Path("/filters")
	public List<Filter> findFilters(@Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception
	{
		// Which saved filters come back depends on the user that checkLogin resolves.
		return filterService.findFilters(checkLogin(request, response));
	}

	@POST
	@AnonymousAllowed
	@Path("/create")
	public Workbook createWorkbook(WorkbookData data, @Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception
	{
		// Workbook names are unique per user: any non-null result from the name lookup aborts with
		// a ValidationException before createWorkbook runs, so nothing is written for a duplicate
		// name.
		ApplicationUser user = checkLogin(request, response);
		if (workbookService.findWorkbookByName(user, data.getName()) != null)
		{
			throw new ValidationException("Workbook already exists: " + data.getName());
		}
		return workbookService.createWorkbook(user, data);
	}

	@GET
	@AnonymousAllowed
	@Path("/open")
	public OpenWorkbooks loadOpenWorkbooks(@QueryParam("forceOpenId") Integer forceOpenId, @Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception
	{
		// forceOpenId is an Integer so that a request without it passes null to the service rather
		// than failing conversion.
		return workbookService.loadOpenWorkbooks(checkLogin(request, response), forceOpenId);
	}

	@GET
	@AnonymousAllowed
	@Path("/{id}")
	public Workbook findWorkbookWithData(@PathParam("id") int id, @Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception
	{
		// Loads the workbook with its data, unlike findWorkbookWithoutData, which the
		// show-resolved and column handlers use.
		return workbookService.findWorkbookWithData(checkLogin(request, response), id);
	}

	@PUT
	@AnonymousAllowed
	@Path("/save")
	public Response saveWorkbook(Workbook workbook, @Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		// No throws clause, so checkLogin and saveWorkbook can only fail with unchecked exceptions
		// here; success is an empty 200 with no body.
		workbookService.saveWorkbook(workbook, checkLogin(request, response));
		return Response.ok().build();
	}

	@POST
	@AnonymousAllowed
	@Path("/saveas")
	public Workbook saveWorkbookAs(@QueryParam("cloneFilter") boolean cloneFilter, Workbook workbook, @Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception
	{
		// cloneFilter is a primitive boolean, so a request that omits it passes false.
		return workbookService.saveWorkbookAs(checkLogin(request, response), workbook, cloneFilter);
	}

	@DELETE
	@AnonymousAllowed
	@Path("/{id}")
	public Response deleteWorkbook(@PathParam("id") int id, @Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		workbookService.deleteWorkbook(checkLogin(request, response), id);
		return Response.ok().build();
	}

	@DELETE
	@AnonymousAllowed
	public Response deleteWorkbooks(@Context HttpServletRequest request, @Context HttpServletResponse response)
	{
		// DELETE on /workbook itself, with no id, passes only the user to deleteWorkbooks.
		workbookService.deleteWorkbooks(checkLogin(request, response));
		return Response.ok().build();
	}

	/**
	 * Sets show resolved and saves; a query that cannot hide resolved issues keeps them shown and
	 * locks the setting.
	 */
	@PUT
	@AnonymousAllowed
	@Path("/{id}/showresolved/{show}")
	public Workbook setShowResolved(@PathParam("id") int id, @PathParam("show") boolean show, @Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception
	{
		// The requested flag is saved first; setResolutionStatusForWorkbook then works on the same
		// workbook object, which is what the response returns, and nothing here saves that object
		// a second time.
		ApplicationUser user = checkLogin(request, response);
		Workbook workbook = workbookService.findWorkbookWithoutData(user, id);
		workbook.setShowResolved(show);
		workbookService.saveWorkbook(workbook, user);
		workbookService.setResolutionStatusForWorkbook(user, workbook);
		return workbook;
	}

	/**
	 * All columns, labelled as the workbook's own columns are, and the default columns.
	 */
	@GET
	@AnonymousAllowed
	@Path("/{id}/columns")
	public ColumnsWrapper getColumns(@PathParam("id") int id, @Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception
	{
		ApplicationUser user = checkLogin(request, response);
		ColumnsWrapper columns = new ColumnsWrapper();
		// The full list is stored in the wrapper before merging because mergeColumns receives the
		// very list read back from the wrapper and its return value is not used; getAllColumns and
		// getDefaultColumns both get false.
		columns.setAvailableColumns(columnService.getAllColumns(user, false));
		workbookService.mergeColumns(columns.getAvailableColumns(), workbookService.findWorkbookWithoutData(user, id).getColumns());
		columns.setDefaultColumns(columnService.getDefaultColumns(user, false));
		return columns;
	}

	/**
	 * The workbook's columns become the given column keys, in that order.
	 */
	@PUT
	@AnonymousAllowed
	@Path("/{id}/columns")
	public Response setColumns(@PathParam("id") int id, @QueryParam("version") @DefaultValue("PRO") JexcelProductVersion version, List<String> columnKeys, @Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception
	{
		ApplicationUser user = checkLogin(request, response);
		// The keys are matched against the full column list; false marks this as a plain set, as
		// opposed to the restore below, and version falls back to PRO when the query leaves it
		// out.
		workbookService.addOrRemoveColumns(user, columnKeys, columnService.getAllColumns(user, false), id, false, version);
		return Response.ok().build();
	}

	@PUT
	@AnonymousAllowed
	@Path("/{id}/columns/restore")
	public Response restoreColumns(@PathParam("id") int id, @QueryParam("version") @DefaultValue("PRO") JexcelProductVersion version, @Context HttpServletRequest request, @Context HttpServletResponse response) throws Exception
	{
		ApplicationUser user = checkLogin(request, response);
		// Same call as setColumns, but the keys are the version's default column names and the
		// flag is true.
		workbookService.addOrRemoveColumns(user, columnService.getDefaultColumnNames(user, version), columnService.getAllColumns(user, false), id, true, version);
		return Response.ok().build();
	}
}
