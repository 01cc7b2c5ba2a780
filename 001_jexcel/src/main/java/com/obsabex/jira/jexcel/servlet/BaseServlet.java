package com.obsabex.jira.jexcel.servlet;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.obsabex.jira.jexcel.component.CellHtmlGeneratorImpl;
import com.obsabex.jira.jexcel.component.PropertyService;
import com.obsabex.jira.jexcel.exception.UnauthorisedException;

import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the REST resources: resolves the calling Jira user and closes event streams.
 */
public class BaseServlet
{
	private final UserManager userManager;
	private final com.atlassian.jira.user.util.UserManager jiraUserManager;
	protected final PropertyService propertyService;

	public BaseServlet(LoginUriProvider loginUriProvider, UserManager userManager, com.atlassian.jira.user.util.UserManager jiraUserManager, PropertyService propertyService)
	{
		this.userManager = userManager;
		this.jiraUserManager = jiraUserManager;
		this.propertyService = propertyService;
	}

	/**
	 * Returns the logged-in user; an anonymous caller, or one outside the groups with access, gets
	 * UnauthorisedException (401). The request's context path becomes the cells' link context.
	 */
	protected ApplicationUser checkLogin(HttpServletRequest request, HttpServletResponse response)
	{
		String username = userManager.getRemoteUsername(request);
		ApplicationUser user = username == null ? null : jiraUserManager.getUserByName(username);
		if (user == null || !propertyService.userHasAccessToJexcel(user))
		{
			throw new UnauthorisedException();
		}
		CellHtmlGeneratorImpl.setContext(request.getContextPath());
		return user;
	}

	/**
	 * Sends the closing "close" event; every line of the message (none when null) becomes a data
	 * line.
	 */
	protected void endStream(PrintWriter out, String message)
	{
		out.print("event: close\n");
		out.print("data: " + (message == null ? "" : message.replaceAll("\r\n|\r|\n", "\ndata: ")) + "\n\n");
		out.flush();
	}
}
