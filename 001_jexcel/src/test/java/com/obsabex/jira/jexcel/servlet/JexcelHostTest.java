/*
 * Starts one PluginHost on the sample data for the whole class. It checks that start-up builds the
 * components and loads the cell templates, and that the admin page's group list decides which
 * users may reach a REST resource.
 */
package com.obsabex.jira.jexcel.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obsabex.jira.jexcel.component.CellHtmlGenerator;
import com.obsabex.jira.jexcel.exception.ValidationException;
import com.obsabex.jira.jexcel.pojo.HtmlValueHolder;

import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.PluginHost;

/**
 * Start-up and the admin page's groups with access, through the part started in the stand-in host on its sample data.
 */
public class JexcelHostTest
{
	private static final String ADMIN_PAGE = "/plugins/servlet/jexceladmin";
	private static final String REST = "/rest/jexcel/1.0/export/cancelexport";
	private static final String FORM = "application/x-www-form-urlencoded";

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
		// The error key resolves to its message text, which shows that the message resources were
		// loaded.
		assertEquals("Invalid parent issue.", new ValidationException("com.obsabex.jira.jexcel.error.import.parent").getErrorMessage());

		HtmlValueHolder holder = new HtmlValueHolder();
		holder.getValues().put("$issuekey", "ALPHA-1");
		// The issuekey template fills in the holder's $issuekey value; trim drops whitespace
		// around the template output before the end of the link is compared.
		String html = host.getBean(CellHtmlGenerator.class).generateCellHtml("issuekey", holder).trim();
		assertTrue(html, html.endsWith("/browse/ALPHA-1\">ALPHA-1</a>"));
	}

	@Test
	public void adminSetsGroupsWithAccessAndRestRefusesOthers() throws Exception
	{
		// A non-admin is redirected away from the admin page, and the REST resource refuses a
		// request with no credentials.
		assertEquals(302, host.send("GET", ADMIN_PAGE, "user:user", null, null).status);
		assertEquals(401, host.send("GET", REST, null, null, null).status);

		// Groups are posted one per line, URL-encoded as a form; the POST redirects, and the page
		// then lists each group as an item.
		assertEquals(302, host.send("POST", ADMIN_PAGE, "admin:admin", FORM, "groups=" + URLEncoder.encode("jira-users\njira-administrators\n", "UTF-8")).status);
		String page = host.send("GET", ADMIN_PAGE, "admin:admin", null, null).body;
		assertTrue(page, page.contains("<li>jira-users</li>") && page.contains("<li>jira-administrators</li>"));

		// Once groups are set, a user outside them gets 401 and a member gets 200.
		assertEquals(401, host.send("GET", REST, "other:other", null, null).status);
		assertEquals(200, host.send("GET", REST, "user:user", null, null).status);

		// Posting an empty list lifts the restriction, so the outsider gets 200 again and the
		// shared host is left unrestricted.
		host.send("POST", ADMIN_PAGE, "admin:admin", FORM, "groups=");
		assertEquals(200, host.send("GET", REST, "other:other", null, null).status);
	}
}
