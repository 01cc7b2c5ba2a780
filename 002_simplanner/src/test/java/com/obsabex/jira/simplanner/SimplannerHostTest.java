/*
 * Starts one PluginHost on the sample-data.json resource and checks several parts of the plugin:
 * what start-up created, how the licence filter answers page and XHR requests, the rendered
 * planner page, the licence-state page, and the admin-only navbar setting. Most checks go over
 * HTTP through host.send with the user or admin credentials. The planner page is instead rendered
 * by calling the servlet's doGet directly with reflective proxy request and response objects. The
 * host is shared by all tests, so the navbar test puts the setting back when it finishes.
 */
package com.obsabex.jira.simplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.user.util.UserManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.CurrentUser;
import standin.host.PluginHost;

/**
 * Start-up, the licence gate, the planner and licence pages and the navbar setting, through the part started in the stand-in host on its sample data.
 */
public class SimplannerHostTest {
	private static final String PAGE = "/plugins/servlet/simplanner";
	private static final String CONFIG = "/rest/simplanner/1.0/globalconfig";
	private static final String JSON = "application/json";
	/**
	 * Header name and value that mark a request as XMLHttpRequest, passed as the extra argument of
	 * send.
	 */
	private static final String[] XHR = { "X-Requested-With", "XMLHttpRequest" };

	private static PluginHost host;

	@BeforeClass
	public static void start() throws Exception {
		host = PluginHost.start(0, SimplannerHostTest.class.getResourceAsStream("/standin/sample-data.json"));
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	@Test
	public void startUpCreatesWorkTypeFieldForSubtaskTypesAndShowsNavbar() throws Exception {
		// Start-up is expected to have created the Work Type field, limited to the Sub-task issue
		// type, with 5 options in its single configuration.
		CustomField workType = host.getBean(CustomFieldManager.class).getCustomFieldObjectByName("Work Type");
		List<String> types = new ArrayList<>();
		for (IssueType type : workType.getAssociatedIssueTypes()) {
			types.add(type.getName());
		}
		assertEquals("[Sub-task]", types.toString());
		List<String> options = new ArrayList<>();
		// The options are read from the one config of the field's first configuration scheme.
		for (Option option : host.getBean(OptionsManager.class).getOptions(workType.getConfigurationSchemes().get(0).getOneAndOnlyConfig())) {
			options.add(option.getValue());
		}
		assertEquals(5, options.size());
		// Read as admin, since only the sysadmin may read this setting; it is expected to default
		// to true.
		assertEquals("{\"showNavbarMenu\":true}", host.send("GET", CONFIG, "admin:admin", null, null).body);
	}

	@Test
	public void licenceFilterSendsPageToLicenceStateAndRefusesXhr() throws Exception {
		String page = host.send("GET", PAGE, "user:user", null, null).body;
		// A plain page request gets HTML that carries the not_licensed marker, while the same
		// request marked as XHR is refused with 401.
		assertTrue(page, page.contains("not_licensed"));
		assertEquals(401, host.send("GET", PAGE, "user:user", null, null, XHR).status);
		// The licence gate also refuses the REST call, even for the admin.
		assertEquals(401, host.send("GET", "/rest/simplanner/1.0/ajax/config/loadProperties", "admin:admin", null, null, XHR).status);
	}

	@Test
	public void plannerPageBehindTheFilterCarriesUserHashAndUserLimits() throws Exception {
		// Sets the current user for the direct doGet call; the finally block clears it, so the
		// user does not leak into later tests.
		CurrentUser.set(host.getBean(UserManager.class).getUserByName("user"));
		StringWriter html = new StringWriter();
		try {
			// Every request method answers null, so the servlet sees no parameters or headers; the
			// response only yields the writer that collects the HTML.
			host.getBean(SimplannerPageLoadServlet.class).doGet(proxy(HttpServletRequest.class, null), proxy(HttpServletResponse.class, new PrintWriter(html)));
		} finally {
			CurrentUser.clear();
		}
		// Expects the user hash and the user limit to be written as data attributes of the page.
		assertTrue(html.toString(), html.toString().contains("data-secret-hash=\"user@example.com\" data-maximum-number-of-users=\"50\""));
	}

	@Test
	public void licenceStatePageWithoutFilterInfoSaysSo() throws Exception {
		String page = host.send("GET", "/plugins/servlet/planglelicense", "user:user", null, null).body;
		assertTrue(page, page.toLowerCase().contains("no licen"));
		// Without credentials the licence page answers with a redirect instead of the page.
		assertEquals(302, host.send("GET", "/plugins/servlet/planglelicense", null, null, null).status);
	}

	@Test
	public void onlyTheSysadminReadsAndSetsTheNavbarSetting() throws Exception {
		assertEquals(401, host.send("GET", CONFIG, "user:user", null, null).status);
		assertEquals(401, host.send("PUT", CONFIG, "user:user", JSON, "{\"showNavbarMenu\":false}").status);
		assertEquals(204, host.send("PUT", CONFIG, "admin:admin", JSON, "{\"showNavbarMenu\":false}").status);
		assertEquals("{\"showNavbarMenu\":false}", host.send("GET", CONFIG, "admin:admin", null, null).body);
		// Restores the default, so tests that run later still see the navbar setting on.
		host.send("PUT", CONFIG, "admin:admin", JSON, "{\"showNavbarMenu\":true}");
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, final PrintWriter writer) {
		// The handler returns null for every method except getWriter, so calling any method that
		// returns a primitive type through this proxy throws NullPointerException.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(object, method, args) -> method.getName().equals("getWriter") ? writer : null);
	}
}
