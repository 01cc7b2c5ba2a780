package com.obsabex.jira.simplanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.user.util.UserManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.CurrentUser;
import standin.host.PluginHost;

/**
 * Jobs P1 to P5 through the part started in the stand-in host on its sample data.
 */
public class SimplannerHostTest {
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
		CustomField workType = host.getBean(CustomFieldManager.class).getCustomFieldObjectByName("Work Type");
		List<String> types = new ArrayList<>();
		for (IssueType type : workType.getAssociatedIssueTypes()) {
			types.add(type.getName());
		}
		assertEquals("[Sub-task]", types.toString());
		List<String> options = new ArrayList<>();
		for (Option option : host.getBean(OptionsManager.class).getOptions(workType.getConfigurationSchemes().get(0).getOneAndOnlyConfig())) {
			options.add(option.getValue());
		}
		assertEquals(5, options.size());
		assertEquals("{\"showNavbarMenu\":true}", read(call("admin", "GET", "/rest/simplanner/1.0/globalconfig", null, false)));
	}

	@Test
	public void licenceFilterSendsPageToLicenceStateAndRefusesXhr() throws Exception {
		String page = read(call("user", "GET", "/plugins/servlet/simplanner", null, false));
		assertTrue(page, page.contains("not_licensed"));
		assertEquals(401, call("user", "GET", "/plugins/servlet/simplanner", null, true).getResponseCode());
		assertEquals(401, call("admin", "GET", "/rest/simplanner/1.0/ajax/config/loadProperties", null, true).getResponseCode());
	}

	@Test
	public void plannerPageBehindTheFilterCarriesUserHashAndUserLimits() throws Exception {
		CurrentUser.set(host.getBean(UserManager.class).getUserByName("user"));
		StringWriter html = new StringWriter();
		try {
			host.getBean(SimplannerPageLoadServlet.class).doGet(proxy(HttpServletRequest.class, null), proxy(HttpServletResponse.class, new PrintWriter(html)));
		} finally {
			CurrentUser.clear();
		}
		assertTrue(html.toString(), html.toString().contains("data-secret-hash=\"user@example.com\" data-maximum-number-of-users=\"50\""));
	}

	@Test
	public void licenceStatePageWithoutFilterInfoSaysSo() throws Exception {
		String page = read(call("user", "GET", "/plugins/servlet/planglelicense", null, false));
		assertTrue(page, page.toLowerCase().contains("no licen"));
		assertEquals(302, call(null, "GET", "/plugins/servlet/planglelicense", null, false).getResponseCode());
	}

	@Test
	public void onlyTheSysadminReadsAndSetsTheNavbarSetting() throws Exception {
		assertEquals(401, call("user", "GET", "/rest/simplanner/1.0/globalconfig", null, false).getResponseCode());
		assertEquals(401, call("user", "PUT", "/rest/simplanner/1.0/globalconfig", "{\"showNavbarMenu\":false}", false).getResponseCode());
		assertEquals(204, call("admin", "PUT", "/rest/simplanner/1.0/globalconfig", "{\"showNavbarMenu\":false}", false).getResponseCode());
		assertEquals("{\"showNavbarMenu\":false}", read(call("admin", "GET", "/rest/simplanner/1.0/globalconfig", null, false)));
		call("admin", "PUT", "/rest/simplanner/1.0/globalconfig", "{\"showNavbarMenu\":true}", false).getResponseCode();
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, final PrintWriter writer) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(object, method, args) -> method.getName().equals("getWriter") ? writer : null);
	}

	private static HttpURLConnection call(String user, String method, String path, String json, boolean xhr) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(host.getBaseUrl() + path).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		if (user != null) {
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes("UTF-8")));
		}
		if (xhr) {
			connection.setRequestProperty("X-Requested-With", "XMLHttpRequest");
		}
		if (json != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes("UTF-8"));
			}
		}
		return connection;
	}

	private static String read(HttpURLConnection connection) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream()) {
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				bytes.write(buffer, 0, n);
			}
		}
		return bytes.toString("UTF-8");
	}
}
