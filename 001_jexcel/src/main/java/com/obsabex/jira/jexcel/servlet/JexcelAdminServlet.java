/*
 * Serves the admin page that shows and replaces the user groups given access. Both GET and POST
 * first require the remote user to be a system administrator and send anyone else to the login
 * page. GET collects the value of every GROUP_HAS_ACCESS property into a list for the admin.vm
 * template. POST deletes all of those properties, stores one property per non-blank posted line,
 * then redirects back to the same URI so the browser reloads the page with GET.
 */
package com.obsabex.jira.jexcel.servlet;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;
import com.obsabex.jira.jexcel.component.PropertyService;
import com.obsabex.jira.jexcel.pojo.JExcelProperty;
import com.obsabex.jira.jexcel.pojo.JExcelPropertyKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JexcelAdminServlet extends BaseHttpServlet
{
	private static final long serialVersionUID = -3005966977340468821L;

	private final TemplateRenderer renderer;
	private final UserManager userManager;
	private final PropertyService propertyService;

	public JexcelAdminServlet(LoginUriProvider loginUriProvider, TemplateRenderer renderer, UserManager userManager,PropertyService propertyService)
	{
		super(loginUriProvider);
		this.renderer = renderer;
		this.userManager = userManager;
		this.propertyService = propertyService;
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		if (!isSystemAdmin(request))
		{
			redirectToLogin(request, response);
			return;
		}

		// The content type is set before getWriter is called, so the writer uses UTF-8.
		response.setContentType("text/html;charset=utf-8");
		Map<String, Object> context = Maps.newHashMap();
		List<String> userGroupsHasAccess = new ArrayList<>();
		for (JExcelProperty prop : propertyService.getPropertiesForKey(JExcelPropertyKey.GROUP_HAS_ACCESS.toString()))
		{
			userGroupsHasAccess.add(prop.getPropertyValue());
		}

		context.put("userGroupsWithAccess", userGroupsHasAccess);
		renderer.render("admin.vm", context, response.getWriter());
	}

	/**
	 * Replaces the groups with access by the posted ones, one group per line.
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
	{
		if (!isSystemAdmin(request))
		{
			redirectToLogin(request, response);
			return;
		}

		// The old groups are deleted before the new ones are parsed, so an empty or missing groups
		// parameter leaves no group with access.
		propertyService.deleteAllProperty(JExcelPropertyKey.GROUP_HAS_ACCESS.toString());
		String groups = request.getParameter("groups");
		// Splits on LF or CRLF; for example "dev\r\n  \r\nqa " gives "dev", "  " and "qa ", and
		// only "dev" and "qa" are stored after trimming.
		for (String group : (groups == null ? "" : groups).split("\\r?\\n"))
		{
			if (!group.trim().isEmpty())
			{
				propertyService.createProperty(JExcelPropertyKey.GROUP_HAS_ACCESS.toString(), group.trim(), PropertyService.DEFAULT_USER, PropertyService.DEFAULT_ENTITY);
			}
		}
		// Redirecting after the POST means a browser refresh repeats the GET, not the form
		// submission.
		response.sendRedirect(request.getRequestURI());
	}

	/**
	 * An anonymous request has a null username and is refused before isSystemAdmin would be called
	 * with null.
	 */
	private boolean isSystemAdmin(HttpServletRequest request)
	{
		String username = userManager.getRemoteUsername(request);
		return username != null && userManager.isSystemAdmin(username);
	}
}
