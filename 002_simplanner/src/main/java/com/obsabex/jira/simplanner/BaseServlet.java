/*
 * Resolves the caller of a REST resource to a Jira ApplicationUser in two steps: SAL's UserManager
 * reads the remote username from the request, and Jira's own user manager turns that name into a
 * user object. The subclasses call checkLogin before doing work on the user's behalf and pass the
 * resulting user on.
 */
package com.obsabex.jira.simplanner;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.obsabex.jira.simplanner.exception.UnauthorisedException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the REST resources: resolves the calling Jira user.
 */
public class BaseServlet {

	private final UserManager userManager;
	private final com.atlassian.jira.user.util.UserManager jiraUserManager;

	public BaseServlet(LoginUriProvider loginUriProvider, UserManager userManager,
					   com.atlassian.jira.user.util.UserManager jiraUserManager) {
		this.userManager = userManager;
		this.jiraUserManager = jiraUserManager;
	}

	/**
	 * Returns the logged-in user; an anonymous caller gets UnauthorisedException (401).
	 */
	protected ApplicationUser checkLogin(HttpServletRequest request, HttpServletResponse response) {
		String username = userManager.getRemoteUsername(request);
		// A name that no longer matches a Jira user also yields null and is refused exactly like
		// an anonymous caller.
		ApplicationUser user = username == null ? null : jiraUserManager.getUserByName(username);
		if (user == null) {
			throw new UnauthorisedException();
		}
		return user;
	}
}
