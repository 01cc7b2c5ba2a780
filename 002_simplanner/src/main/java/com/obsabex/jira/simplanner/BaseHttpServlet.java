package com.obsabex.jira.simplanner;

import com.atlassian.sal.api.auth.LoginUriProvider;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Base of the page servlets: sends anonymous users to the login page.
 */
public class BaseHttpServlet extends HttpServlet {

	private static final long serialVersionUID = 2650137839260164416L;
	private final LoginUriProvider loginUriProvider;

	public BaseHttpServlet(LoginUriProvider loginUriProvider) {
		this.loginUriProvider = loginUriProvider;
	}

	/**
	 * Redirects to the login page, which returns to the requested URL (query string kept).
	 */
	protected void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		StringBuffer url = request.getRequestURL();
		if (request.getQueryString() != null) {
			url.append('?').append(request.getQueryString());
		}
		response.sendRedirect(loginUriProvider.getLoginUri(URI.create(url.toString())).toASCIIString());
	}
}
