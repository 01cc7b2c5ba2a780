/*
 * Serves the main planner page by rendering the main.vm template for the logged-in user. An
 * anonymous request is sent to the login page through the inherited redirectToLogin and gets no
 * template. For a logged-in user, the context gets two values: the user's email address under
 * "secretHash", and the license string from a version-dependent service under
 * "maximumNumberOfUsers".
 */
package com.obsabex.jira.simplanner;

import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.google.common.collect.Maps;
import com.obsabex.jira.simplanner.optional.JiraVersionDependentService;
import com.obsabex.jira.simplanner.optional.JiraVersionDependentServiceAccessor;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet which renders the main planner page.
 * 
 */
public class SimplannerPageLoadServlet extends BaseHttpServlet {
	private static final long serialVersionUID = -4650404849131741226L;
	private final UserManager userManager;
	private final TemplateRenderer templateRenderer;
	private final com.atlassian.jira.user.util.UserManager jiraUserManager;
	private final JiraVersionDependentService versionDependentService;

	public SimplannerPageLoadServlet(UserManager userManager, LoginUriProvider loginUriProvider,
									 TemplateRenderer templateRenderer, com.atlassian.jira.user.util.UserManager jiraUserManager,
									 JiraVersionDependentServiceAccessor versionDependentServiceAccessor) {
		super(loginUriProvider);
		this.userManager = userManager;
		this.templateRenderer = templateRenderer;
		this.jiraUserManager = jiraUserManager;
		// The version-dependent service is resolved once, when the servlet is built, and the same
		// instance is reused on every request.
		versionDependentService = versionDependentServiceAccessor.getJiraVersionDependentService();
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Get the username to determine if the user is logged in. (Non-logged in users will be redirected to login page.)
		if (userManager.getRemoteUsername() == null) {
			redirectToLogin(request, response);
			// Returning here stops the response from also being written by the template renderer
			// after the redirect.
			return;
		}

		Map<String, Object> context = Maps.newHashMap();
		String username = userManager.getRemoteUsername();
		// The context key is "secretHash", but the value stored under it is the Jira user's email
		// address, looked up by the remote username.
		String secretHash = jiraUserManager.getUserByName(username).getEmailAddress();
		context.put("secretHash", secretHash);

		String maximumNumberOfUsers = "0";
		// The context only ever holds the string returned by the version-dependent service, since
		// it replaces the "0" assigned above before the put.
		maximumNumberOfUsers = versionDependentService.getLicenseInfo();
		context.put("maximumNumberOfUsers", maximumNumberOfUsers);
		// The template is written straight to the response writer, so main.vm can read both
		// context keys.
		templateRenderer.render("main.vm", context, response.getWriter());
	}
}
