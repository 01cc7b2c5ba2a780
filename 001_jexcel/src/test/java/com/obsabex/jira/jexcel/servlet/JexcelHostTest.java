package com.obsabex.jira.jexcel.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obsabex.jira.jexcel.component.CellHtmlGenerator;
import com.obsabex.jira.jexcel.exception.ValidationException;
import com.obsabex.jira.jexcel.pojo.HtmlValueHolder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.PluginHost;

/**
 * Jobs X1 and X2 through the part started in the stand-in host on its sample data.
 */
public class JexcelHostTest
{
	private static PluginHost host;

	@BeforeClass
	public static void start() throws Exception
	{
		host = PluginHost.start(0, JexcelHostTest.class.getResourceAsStream("/standin/sample-data.json"));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		host.stop();
	}

	@Test
	public void startUpBuildsComponentsAndLoadsCellTemplates()
	{
		assertEquals("Invalid parent issue.", new ValidationException("com.obsabex.jira.jexcel.error.import.parent").getErrorMessage());

		HtmlValueHolder holder = new HtmlValueHolder();
		Map<String, String> values = new HashMap<>();
		values.put("$issuekey", "ALPHA-1");
		holder.setValues(values);
		assertEquals("<a href=\"/browse/ALPHA-1\">ALPHA-1</a>", host.getBean(CellHtmlGenerator.class).generateCellHtml("issuekey", holder).trim());
	}

	@Test
	public void adminSetsGroupsWithAccessAndRestRefusesOthers() throws Exception
	{
		String admin = host.getBaseUrl() + "/plugins/servlet/jexceladmin";
		String rest = host.getBaseUrl() + "/rest/jexcel/1.0/export/cancelexport";
		assertEquals(302, call("user", "GET", admin, null).getResponseCode());
		assertEquals(401, call(null, "GET", rest, null).getResponseCode());

		assertEquals(302, call("admin", "POST", admin, "groups=" + URLEncoder.encode("jira-users\njira-administrators\n", "UTF-8")).getResponseCode());
		String page = read(call("admin", "GET", admin, null));
		assertTrue(page, page.contains("<li>jira-users</li>") && page.contains("<li>jira-administrators</li>"));

		assertEquals(401, call("other", "GET", rest, null).getResponseCode());
		assertEquals(200, call("user", "GET", rest, null).getResponseCode());

		call("admin", "POST", admin, "groups=").getResponseCode();
		assertEquals(200, call("other", "GET", rest, null).getResponseCode());
	}

	private static HttpURLConnection call(String user, String method, String url, String form) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method);
		if (user != null)
		{
			connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + user).getBytes("UTF-8")));
		}
		if (form != null)
		{
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(form.getBytes("UTF-8"));
			}
		}
		return connection;
	}

	private static String read(HttpURLConnection connection) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (InputStream in = connection.getInputStream())
		{
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
			{
				bytes.write(buffer, 0, n);
			}
		}
		return bytes.toString("UTF-8");
	}
}
