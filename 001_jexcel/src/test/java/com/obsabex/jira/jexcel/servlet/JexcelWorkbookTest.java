/*
 * Exercises the workbook REST resource end to end: one PluginHost is started for the whole class
 * on the sample-data.json resource, and every test sends real HTTP requests as the ordinary user
 * account. The helpers build on each other: send adds credentials and sets a JSON content type
 * only when there is a body, json also requires status 200 and parses the answer, create posts a
 * new workbook and returns its id, and values and keys pull one text field out of each element of
 * a JSON array. Workbooks created by one test stay in the shared host for the rest of the run, so
 * each test creates its workbooks under names that no other test uses.
 */
package com.obsabex.jira.jexcel.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.PluginHost;

/**
 * Saved filters, workbooks created, opened, loaded, saved, saved as, shown with resolved issues and deleted, and their columns, over HTTP through the part started in the stand-in host on its sample data.
 */
public class JexcelWorkbookTest
{
	/**
	 * Base path of the workbook resource; every workbook URL below is built by appending to it.
	 */
	private static final String WB = "/rest/jexcel/1.0/workbook";
	private static final String JSON = "application/json";

	/**
	 * Shared by all tests of the class, so any state a test changes is still there for the tests
	 * JUnit runs after it, whatever their order.
	 */
	private static PluginHost host;

	@BeforeClass
	public static void start() throws Exception
	{
		// The sample data is read from the test classpath; the filter ids, project ids and issue
		// keys asserted below are expected to match it.
		host = PluginHost.start(0, JexcelWorkbookTest.class.getResourceAsStream("/standin/sample-data.json"));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		host.stop();
	}

	/**
	 * Always sends as the ordinary user account; the content type is only set when a body is
	 * given, so GET and DELETE calls go out without one.
	 */
	private static PluginHost.Answer send(String method, String path, String body) throws Exception
	{
		return host.send(method, path, "user:user", body == null ? null : JSON, body);
	}

	private static JsonNode json(String method, String path, String body) throws Exception
	{
		PluginHost.Answer answer = send(method, path, body);
		// The response body is used as the assertion message, so a failing status shows the
		// server's error text.
		assertEquals(answer.body, 200, answer.status);
		return new ObjectMapper().readTree(answer.body);
	}

	private static int create(String name, String source) throws Exception
	{
		// The body is built by string concatenation: name is inserted unescaped, so it must not
		// contain quotes, and source is a raw JSON fragment. For example, create("Opened",
		// "\"filterId\":10000") posts
		// {"name":"Opened","filterId":10000,"jexcelProductVersion":"PRO"}.
		return json("POST", WB + "/create", "{\"name\":\"" + name + "\"," + source + ",\"jexcelProductVersion\":\"PRO\"}").get("id").getIntValue();
	}

	private static List<String> values(JsonNode array, String field)
	{
		List<String> values = new ArrayList<String>();
		for (JsonNode node : array)
		{
			// If an element lacks the field, get returns null and this call throws
			// NullPointerException; a field that is not text is added as null.
			values.add(node.get(field).getTextValue());
		}
		return values;
	}

	private static List<String> keys(JsonNode workbook)
	{
		return values(workbook.get("rows"), "issueKey");
	}

	@Test
	public void savedFiltersAreOwnOrShared() throws Exception
	{
		JsonNode filters = json("GET", WB + "/filters", null);
		List<String> names = values(filters, "name");
		// Rows are looked up by their position in the name list; if a name is missing, the lookup
		// fails with an exception instead of a plain assertion failure.
		assertEquals("SHARED", filters.get(names.indexOf("Alpha open")).get("filterDomain").getTextValue());
		assertEquals("OWN", filters.get(names.indexOf("My Beta")).get("filterDomain").getTextValue());
	}

	@Test
	public void createFromFilterOrProjectsRefusesTakenName() throws Exception
	{
		JsonNode fromFilter = json("POST", WB + "/create", "{\"name\":\"Alpha\",\"filterId\":10000,\"jexcelProductVersion\":\"PRO\"}");
		// A workbook created from filter 10000 keeps that filter's JQL as originalQuery, and the
		// PRO column set includes created.
		assertEquals("project = ALPHA AND resolution is EMPTY ORDER BY key ASC", fromFilter.get("originalQuery").getTextValue());
		assertTrue(values(fromFilter.get("columns"), "value").contains("created"));
		// Reusing the name "Alpha" is refused with status 500 even though the source is now a
		// project list, so the name check does not depend on how the workbook is created.
		assertEquals(500, send("POST", WB + "/create", "{\"name\":\"Alpha\",\"projects\":[\"Beta\"],\"jexcelProductVersion\":\"PRO\"}").status);

		JsonNode fromProjects = json("POST", WB + "/create", "{\"name\":\"Lite\",\"projects\":[\"Beta\"],\"jexcelProductVersion\":\"LITE\"}");
		// The project name Beta is expected to come back as project id 10100. The new workbook
		// must also appear in the filter list, and the LITE column set has summary but not
		// created.
		assertEquals("[10100]", fromProjects.get("configProjects").toString());
		assertTrue(values(json("GET", WB + "/filters", null), "name").contains("Lite"));
		List<String> columns = values(fromProjects.get("columns"), "value");
		assertTrue(columns.toString(), columns.contains("summary") && !columns.contains("created"));
		assertEquals("[BETA-1]", keys(json("GET", WB + "/" + fromProjects.get("id"), null)).toString());
	}

	@Test
	public void openWorkbookListsItAmongOpenOnes() throws Exception
	{
		int id = create("Opened", "\"filterId\":10000");
		// Creating a workbook does not by itself put it on the open list.
		assertTrue(!values(json("GET", WB + "/open", null).get("openWorkbooks"), "name").contains("Opened"));
		assertEquals("[ALPHA-1, ALPHA-2, ALPHA-3]", keys(json("GET", WB + "/" + id, null)).toString());
		// forceOpenId is expected to add the workbook to openWorkbooks and to report it as
		// lastOpenedWB.
		JsonNode open = json("GET", WB + "/open?forceOpenId=" + id, null);
		assertTrue(values(open.get("openWorkbooks"), "name").contains("Opened"));
		assertEquals(id, open.get("lastOpenedWB").getIntValue());
	}

	@Test
	public void loaderStreamsRowsThenCloses() throws Exception
	{
		int id = create("Streamed", "\"filterId\":10000");
		// The JSON text of the startload answer is used as it stands as the path segment for
		// trackload and cancelload.
		String thread = json("GET", "/rest/jexcel/1.0/loader/startload/" + id, null).toString();
		String stream = send("GET", "/rest/jexcel/1.0/loader/trackload/" + thread, null).body;
		// trackload answers with an event stream that must carry the issue count and the rows, and
		// must end with a close event that has empty data.
		assertTrue(stream, stream.contains("\"issueCount\":3") && stream.contains("ALPHA-3") && stream.endsWith("event: close\ndata: \n\n"));
		// Sent with no credentials at all, so the cancel request is refused with 401.
		assertEquals(401, host.send("GET", "/rest/jexcel/1.0/loader/cancelload/" + thread, null, null, null).status);
	}

	@Test
	public void saveSaveAsShowResolvedAndDelete() throws Exception
	{
		int id = create("Saved", "\"projects\":[\"Alpha\"]");
		JsonNode wb = json("GET", WB + "/" + id, null);
		// The edit works on the serialized JSON text. It relies on the exact form "\"color\":null"
		// without spaces; if the server serializes this differently, the replace silently changes
		// nothing and the color assertion fails.
		String renamed = wb.toString().replace("\"Saved\"", "\"Renamed\"").replace("\"color\":null", "\"color\":\"red\"");
		assertEquals(200, send("PUT", WB + "/save", renamed).status);
		JsonNode saved = json("GET", WB + "/" + id, null);
		assertEquals("Renamed", saved.get("name").getTextValue());
		assertEquals("red", saved.get("color").getTextValue());

		assertTrue(json("PUT", WB + "/" + id + "/showresolved/true", null).get("showResolved").getBooleanValue());
		// With showResolved on, the resolved ALPHA-4 joins the rows; switching it off goes back to
		// the 3 open issues.
		assertTrue(keys(json("GET", WB + "/" + id, null)).contains("ALPHA-4"));
		json("PUT", WB + "/" + id + "/showresolved/false", null);
		assertEquals(3, json("GET", WB + "/" + id, null).get("rows").size());
		// The target is \"Alpha\" as it appears escaped inside a JSON string value, so only the
		// embedded query is changed. Afterwards the test expects a request to switch show-resolved
		// off to leave it on and mark it as disabled.
		send("PUT", WB + "/save", renamed.replace("\\\"Alpha\\\"", "NOSUCH"));
		JsonNode locked = json("PUT", WB + "/" + id + "/showresolved/false", null);
		assertTrue(locked.get("showResolved").getBooleanValue() && locked.get("showResolvedDisabled").getBooleanValue());

		// With cloneFilter=true, the copy is expected to get a new workbook id and a filter id
		// other than 10000, while keeping the project configuration.
		JsonNode copy = json("POST", WB + "/saveas?cloneFilter=true", renamed.replace("\"Renamed\"", "\"Copy\""));
		assertTrue(copy.get("id").getIntValue() != id && copy.get("filterId").getLongValue() != 10000);
		assertEquals("[10000]", copy.get("configProjects").toString());
		assertEquals(200, send("DELETE", WB + "/" + id, null).status);
		assertEquals(204, send("GET", WB + "/" + id, null).status);
		// A DELETE on the bare resource path is expected to remove the remaining copy as well,
		// which the 204 on the next GET confirms.
		assertEquals(200, send("DELETE", WB, null).status);
		assertEquals(204, send("GET", WB + "/" + copy.get("id"), null).status);
	}

	@Test
	public void columnsAddRemoveInOrderAndRestore() throws Exception
	{
		int id = create("Columns", "\"filterId\":10000");
		JsonNode columns = json("GET", WB + "/" + id + "/columns", null);
		List<String> available = values(columns.get("availableColumns"), "value");
		assertTrue(available.toString(), available.contains("customfield_10107") && available.contains("summary"));
		// The defaults are captured before the columns are changed, so the restore step can be
		// compared against them.
		List<String> defaults = values(columns.get("defaultColumns"), "value");

		assertEquals(200, send("PUT", WB + "/" + id + "/columns", "[\"customfield_10107\",\"summary\",\"issuekey\"]").status);
		// The stored column order must match the order the client sent, not the order of the
		// available columns.
		assertEquals("[customfield_10107, summary, issuekey]", values(json("GET", WB + "/" + id, null).get("columns"), "value").toString());
		assertEquals(200, send("PUT", WB + "/" + id + "/columns/restore", null).status);
		List<String> restored = values(json("GET", WB + "/" + id, null).get("columns"), "value");
		// Restore must bring back every default column and drop the custom field that was added.
		assertTrue(restored.containsAll(defaults) && !restored.contains("customfield_10107"));
	}
}
