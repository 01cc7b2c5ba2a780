/*
 * Drives the issue, notification and export REST resources over HTTP as admin against one
 * PluginHost, started on sample data whose per.day value becomes 7.5. All tests share one workbook
 * named Grid, on project Alpha, that shows resolved issues. Helpers build the save JSON, pull a
 * field out of every element of an array answer, find a row by its summary in the freshly loaded
 * workbook, and take an export from start through its progress stream to the downloaded zip. Tests
 * change shared issues, so most rows they create carry summaries of their own to find them by.
 */
package com.obsabex.jira.jexcel.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.bc.issue.IssueService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.poi.hssf.extractor.ExcelExtractor;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.IssueData;
import standin.host.JiraData.AttachmentData;
import standin.host.JiraIssues;
import standin.host.PluginHost;

/**
 * Row refresh, grid edits, paste, delete, cell history (with the notification settings), priorities and statuses, and the export over HTTP, as admin, on a workbook of project Alpha that shows resolved issues too.
 */
public class JexcelIssueTest
{
	/**
	 * Every path passed to send and json is relative to this base.
	 */
	private static final String REST = "/rest/jexcel/1.0";

	private static PluginHost host;
	/**
	 * Id of the workbook created in start; rows() writes it into every save body, and the row
	 * lookups load it.
	 */
	private static int wb;

	@BeforeClass
	public static void start() throws Exception
	{
		// a working day of seven and a half hours
		String data = IOUtils.toString(JexcelIssueTest.class.getResourceAsStream("/standin/sample-data.json"), StandardCharsets.UTF_8);
		// A plain text replace: if the spacing around per.day in the sample file differs, nothing
		// is replaced and the host starts with the file's own value.
		host = PluginHost.start(0, new ByteArrayInputStream(data.replace("per.day\": \"8\"", "per.day\": \"7.5\"").getBytes(StandardCharsets.UTF_8)));
		// json checks for 200 before the id is read, so a failed create stops the whole class at
		// start-up.
		wb = json("POST", "/workbook/create", "{\"name\":\"Grid\",\"projects\":[\"Alpha\"],\"showResolved\":true,\"jexcelProductVersion\":\"PRO\"}").get("id").getIntValue();
	}

	@AfterClass
	public static void stop() throws Exception
	{
		host.stop();
	}

	private static PluginHost.Answer send(String method, String path, String body) throws Exception
	{
		// Every call goes as admin with a JSON content type, including GET and DELETE calls that
		// send a null body.
		return host.send(method, REST + path, "admin:admin", "application/json", body);
	}

	private static JsonNode json(String method, String path, String body) throws Exception
	{
		PluginHost.Answer answer = send(method, path, body);
		// The body is the assertion message, so an unexpected status shows what the server
		// answered.
		assertEquals(answer.body, 200, answer.status);
		return new ObjectMapper().readTree(answer.body);
	}

	private static String values(JsonNode array, String field)
	{
		List<String> values = new ArrayList<String>();
		for (JsonNode node : array)
		{
			// A field containing a dot is read from each element's errors object with its first
			// character dropped, so ".rowErrors" reads errors.rowErrors; any other field is read
			// from the element itself.
			JsonNode value = field.indexOf('.') < 0 ? node.get(field) : node.get("errors").get(field.substring(1));
			// Scalars are added as their text and objects or arrays as JSON, so an empty error
			// list shows as [] and the joined result prints like [[], ["..."]].
			values.add(value.isValueNode() ? value.getValueAsText() : value.toString());
		}
		return values.toString();
	}

	/** A MultiRows body: each row is its cells as name/value pairs, an "id" pair making it an edit. */
	private static String rows(String[]... rows)
	{
		// For example, rows({"id","10003","summary","X"}) gives
		// {"workbookId":<wb>,"rows":[{"id":10003,"cells":{"summary":{"value":"X"}}}]}.
		StringBuilder json = new StringBuilder("{\"workbookId\":" + wb + ",\"rows\":[");
		for (String[] row : rows)
		{
			// A comma is added only when the last character isn't the opening bracket, that is,
			// before every row after the first.
			json.append(json.charAt(json.length() - 1) == '[' ? "{" : ",{");
			// Only an "id" in the first pair is lifted out of the cells, and "virtualid" stays a
			// cell; values are copied without escaping, so they must contain no quotes or
			// backslashes.
			int i = "id".equals(row[0]) ? 2 : 0;
			json.append(i == 2 ? "\"id\":" + row[1] + "," : "").append("\"cells\":{");
			// start marks where the cells begin, so the first cell gets no leading comma.
			for (int start = i; i < row.length; i += 2)
			{
				json.append(i == start ? "" : ",").append('"').append(row[i]).append("\":{\"value\":\"").append(row[i + 1]).append("\"}");
			}
			json.append("}}");
		}
		return json.append("]}").toString();
	}

	/** The workbook's row of the issue with that summary, or null. */
	private static JsonNode row(String summary) throws Exception
	{
		// Reloads the whole workbook on each call and compares summaries exactly; the first match
		// is returned.
		for (JsonNode row : json("GET", "/workbook/" + wb, null).get("rows"))
		{
			if (summary.equals(row.get("cells").get("summary").get("value").getTextValue()))
			{
				return row;
			}
		}
		return null;
	}

	@Test
	public void prioritiesAndStatusesComeWithTheirSequence() throws Exception
	{
		// The names must come back in exactly this order.
		assertEquals("[Highest, High, Medium, Low, Lowest]", values(json("GET", "/issue/priorities", null), "name"));
		assertEquals("[Open, In Progress, Done]", values(json("GET", "/issue/statuses", null), "name"));
	}

	@Test
	public void cellHistoryStartsWithTheValueAtCreation() throws Exception
	{
		// History of issue 10001's status: a "Cell created" entry for the value at creation, then
		// one entry per change, each with its author.
		JsonNode history = json("GET", "/issue/history/10001/status", null);
		assertEquals("[Cell created, Open, In Progress]", values(history, "changedTo"));
		assertEquals("[admin, admin, user]", values(history, "userName"));
		assertEquals("[Cell created]", values(json("GET", "/issue/history/10001/summary", null), "changedTo"));

		// an estimate given in days of 7.5 hours, then removed by a change whose author is gone
		json("POST", "/issue/save", rows(new String[] {"id", "10003", "timeoriginalestimate", "1 day"}));
		// Clearing the estimate is recorded as a change to "empty".
		json("POST", "/issue/save", rows(new String[] {"id", "10003", "timeoriginalestimate", ""}));
		IssueData issue = (IssueData) host.getBean(IssueService.class).getIssue(null, 10003L).getIssue();
		// Sets the author of the latest history entry to null directly on the host's issue, so the
		// history must report that change with userName null.
		issue.history.get(issue.history.size() - 1).author = null;
		history = json("GET", "/issue/history/10003/timeoriginalestimate", null);
		// The saved estimate reads back as "1 day" in days of 7.5 hours.
		assertEquals("[Cell created, 1 day, empty]", values(history, "changedTo"));
		assertEquals("[admin, admin, null]", values(history, "userName"));
	}

	@Test
	public void refreshedRowHoldsTheIssuesCells() throws Exception
	{
		// Row of issue 10001 refreshed within workbook wb; its issuekey html links under the /jira
		// context path.
		JsonNode row = json("GET", "/issue/row/" + wb + "/10001", null);
		assertEquals("ALPHA-2", row.get("issueKey").getTextValue());
		assertEquals("Pay by card", row.get("cells").get("summary").get("value").getTextValue());
		assertEquals("<a href=\"/jira/browse/ALPHA-2\">ALPHA-2</a>", row.get("cells").get("issuekey").get("html").getTextValue());
	}

	@Test
	public void saveEditsAndCreatesIssuesAndSubtasksWithErrorsPerRow() throws Exception
	{
		// One save with four rows: an edit of 10002, a new task, a sub-task whose
		// jExcelParentIssue cell is "MOCK", and a task with an empty summary.
		JsonNode result = json("POST", "/issue/save", rows(new String[] {"id", "10002", "summary", "Card API"},
				new String[] {"project", "Alpha", "issuetype", "Task", "summary", "Saved parent", "labels", "grid"},
				new String[] {"project", "Alpha", "issuetype", "Sub-task", "summary", "Saved child", "jExcelParentIssue", "MOCK"},
				new String[] {"project", "Alpha", "issuetype", "Task", "summary", ""}));
		String errors = values(result, ".rowErrors");
		// Errors come back per row, in request order: only the fourth row gets one, and it is a
		// single message because no "," separator appears between strings.
		assertTrue(errors, errors.startsWith("[[], [], [], [\"An error occured on issue create: ") && !errors.contains("\",\""));
		assertEquals("Card API", json("GET", "/issue/row/" + wb + "/10002", null).get("cells").get("summary").get("value").getTextValue());
		JsonNode parent = row("Saved parent");
		// The sub-task ends up under the task created in the same save.
		assertEquals(parent.get("issueKey"), row("Saved child").get("parentIssueKey"));
		String labels = values(json("GET", "/issue/history/" + parent.get("id") + "/labels", null), "changedTo");
		// The labels history ends with the label given at creation.
		assertTrue(labels, labels.endsWith("grid]"));

		// a failed row's links, and links to it, are left out; the other rows are saved
		result = json("POST", "/issue/save", rows(new String[] {"virtualid", "1", "project", "Alpha", "issuetype", "Task", "summary", "Unlinked", "issuelinks", "blocks : 2 (Blocks)"},
				new String[] {"virtualid", "2", "project", "Alpha", "issuetype", "Task", "summary", "", "issuelinks", "blocks : 1 (Blocks)"}));
		// virtualid numbers the new rows so that "blocks : 2" targets the second row of the same
		// save; that row fails on its empty summary.
		errors = values(result, ".rowErrors");
		assertTrue(errors, errors.startsWith("[[], [\"An error occured on issue create: "));
		// Unlinked is created, but its link to the failed row is dropped, so it has no outward
		// links.
		assertTrue(((JiraIssues) host.getBean(IssueService.class)).getOutwardLinks(row("Unlinked").get("id").getLongValue()).isEmpty());
	}

	@Test
	public void pasteValidatesNewRowsAndUpdatesExistingOnes() throws Exception
	{
		// Paste rows name their cells by column title: a task, an Alpha sub-task without a parent,
		// a Beta sub-task, a task with an unreadable due date, and an edit of existing issue
		// 10100.
		JsonNode result = json("POST", "/issue/paste", rows(new String[] {"Project", "Alpha", "Issue Type", "Task", "Summary", "Pasted"},
				new String[] {"Project", "Alpha", "Issue Type", "Sub-task", "Summary", "Pasted child"},
				new String[] {"Project", "Beta", "Issue Type", "Sub-task", "Summary", "Orphan"},
				new String[] {"Project", "Alpha", "Issue Type", "Task", "Summary", "Late", "Due Date", "soon"},
				new String[] {"id", "10100", "Summary", "Beta home"}));
		// Errors are keyed by column title; the Alpha sub-task gets none because a parent is
		// attached to it, while the Beta one gets both a project error and a parent error.
		assertEquals("[{}, {}, {\"Project\":\"Parent of sub-task is in a different project.\",\"Issue Type\":\"Issue type is a sub-task but parent issue key or id not specified.\"}, {\"Due Date\":\"Invalid date: soon\"}, {}]",
				values(result, ".cellErrors"));
		assertEquals("[false, true, false, false, false]", values(result, "autoParentAttached"));
		assertEquals("MOCK", result.get(1).get("cells").get("jExcelParentIssue").get("value").getTextValue());
		// Paste only validates new rows, so the valid "Pasted" task isn't created, while the
		// existing 10100 is updated.
		assertNull(row("Pasted"));
		assertEquals("Beta home", json("GET", "/issue/row/" + wb + "/10100", null).get("cells").get("summary").get("value").getTextValue());

		// A title that matches no column ("Colour") turns the whole answer into a single element
		// flagged generalError.
		result = json("POST", "/issue/paste", rows(new String[] {"Colour", "red"}, new String[] {"Summary", "Next"}));
		assertEquals(1, result.size());
		assertEquals("[true]", values(result, "generalError"));
	}

	@Test
	public void deleteTakesTheLinkedChildrenAlong() throws Exception
	{
		// An epic, a story linked to it as Epic-Story Link, a sub-task whose parent cell is
		// "MOCK", and a task that blocks the epic.
		json("POST", "/issue/save", rows(new String[] {"virtualid", "1", "project", "Alpha", "issuetype", "Epic", "summary", "Gone epic", "customfield_10101", "Gone"},
				new String[] {"virtualid", "2", "project", "Alpha", "issuetype", "Story", "summary", "Gone story", "issuelinks", "has Epic : 1 (Epic-Story Link)"},
				new String[] {"virtualid", "3", "project", "Alpha", "issuetype", "Sub-task", "summary", "Gone sub-task", "jExcelParentIssue", "MOCK"},
				new String[] {"virtualid", "4", "project", "Alpha", "issuetype", "Task", "summary", "Kept task", "issuelinks", "blocks : 1 (Blocks)"}));
		// Deleting the epic also removes the story and the sub-task but keeps the task that only
		// blocks it; the unknown id 99999 gets an error keyed by that id.
		JsonNode deleted = json("POST", "/issue/delete", "[" + row("Gone epic").get("id") + ",99999]");
		assertEquals("{\"99999\":\"Issue not found: 99999\"}", deleted.get("errors").toString());
		assertNull(row("Gone epic"));
		assertNull(row("Gone story"));
		assertNull(row("Gone sub-task"));
		assertNotNull(row("Kept task"));

		// issues that block each other
		json("POST", "/issue/save", rows(new String[] {"virtualid", "1", "project", "Alpha", "issuetype", "Task", "summary", "Loop one", "issuelinks", "blocks : 2 (Blocks)"},
				new String[] {"virtualid", "2", "project", "Alpha", "issuetype", "Task", "summary", "Loop two", "issuelinks", "blocks : 1 (Blocks)"}));
		// Deleting one of two issues that block each other removes the other too, the call
		// returns, and no errors are reported.
		assertEquals("{}", json("POST", "/issue/delete", "[" + row("Loop one").get("id") + "]").get("errors").toString());
		assertNull(row("Loop two"));
	}

	@Test
	public void notificationSettingsSuppressTheMailOfUpdatesAndDeletes() throws Exception
	{
		JiraIssues issues = (JiraIssues) host.getBean(IssueService.class);
		// With no setting stored yet, the update flag is JSON null.
		assertTrue(json("GET", "/user/notification", null).get("supressNotificationOnUpdate").isNull());
		assertEquals(200, send("PUT", "/user/notification/update/true", null).status);
		assertEquals(200, send("PUT", "/user/notification/delete/true", null).status);
		// Only update and delete have a setting, so create answers 404.
		assertEquals(404, send("PUT", "/user/notification/create/true", null).status);
		JsonNode setup = json("GET", "/user/notification", null);
		assertTrue(setup.toString(), setup.get("supressNotificationOnUpdate").getBooleanValue() && setup.get("supressNotificationOnDelete").getBooleanValue());

		json("POST", "/issue/save", rows(new String[] {"project", "Alpha", "issuetype", "Task", "summary", "Quiet"}));
		json("POST", "/issue/save", rows(new String[] {"id", row("Quiet").get("id").toString(), "summary", "Quiet edit"}));
		// With suppression on, the host records sendMail false for both the update and the delete.
		assertEquals(Boolean.FALSE, issues.lastUpdateSendMail);
		json("POST", "/issue/delete", "[" + row("Quiet edit").get("id") + "]");
		assertEquals(Boolean.FALSE, issues.lastDeleteSendMail);

		assertEquals(200, send("PUT", "/user/notification/update/false", null).status);
		// The flag is cleared before the next update; it stays null while suppression is off,
		// unlike the false recorded while it was on.
		issues.lastUpdateSendMail = null;
		json("POST", "/issue/save", rows(new String[] {"id", "10002", "summary", "Backend - card API"}));
		assertNull(issues.lastUpdateSendMail);
		// Both settings persist for admin on the shared host, so the delete setting is switched
		// back off as well.
		assertEquals(200, send("PUT", "/user/notification/delete/false", null).status);
	}

	/** The zip the export link points at, entry by entry. */
	private static Map<String, byte[]> download(String link) throws Exception
	{
		// Opens a direct connection with Basic auth as admin, rather than using send, so the
		// answer can be streamed through ZipInputStream.
		HttpURLConnection connection = (HttpURLConnection) new URL(host.getBaseUrl() + REST + link).openConnection();
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		try (ZipInputStream zip = new ZipInputStream(connection.getInputStream()))
		{
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;)
			{
				// ZipInputStream reports end of stream at the end of each entry, so toByteArray
				// reads exactly the current entry.
				entries.put(entry.getName(), IOUtils.toByteArray(zip));
			}
		}
		return entries;
	}

	/** Exports, follows the progress stream to its download link, downloads once, and answers the zip's entries by their ending. */
	private static Map<String, byte[]> export(String form) throws Exception
	{
		// The progress answer is an event stream whose last event is close, carrying the download
		// path as its data.
		assertEquals(200, send("POST", "/export/export/" + wb, form).status);
		String track = send("GET", "/export/trackexport", null).body;
		// The link must be the final event, followed by a blank line; the file name is Grid, then
		// digits and dashes, then _admin.zip.
		Matcher link = Pattern.compile("event: close\ndata: (/export/download/Grid[-0-9]+_admin\\.zip)\n\n$").matcher(track);
		assertTrue(track, link.find());
		// the download serves only the user's own export, which another user's clean leaves alone
		File foreign = File.createTempFile("foreign", ".zip");
		assertEquals(404, send("GET", "/export/download/" + foreign.getName(), null).status);
		assertTrue(foreign.delete());
		// Another user can't download admin's export.
		assertEquals(404, host.send("GET", REST + link.group(1), "user:user", null, null).status);
		// cleanexport needs credentials, and when run by user it must leave admin's zip in place
		// for the download below.
		assertEquals(401, host.send("GET", REST + "/export/cleanexport", null, null, null).status);
		assertEquals(200, host.send("GET", REST + "/export/cleanexport", "user:user", null, null).status);
		Map<String, byte[]> zip = new LinkedHashMap<String, byte[]>();
		for (Map.Entry<String, byte[]> entry : download(link.group(1)).entrySet())
		{
			// Strips the Grid-and-digits prefix from entry names, so "Grid-123.xls" becomes ".xls"
			// and tests can look entries up without knowing the stamp.
			zip.put(entry.getKey().replaceAll("^Grid[-0-9]+\\.", "."), entry.getValue());
		}
		// A second request for the same link answers with this message instead of the file.
		assertEquals("File has been already downloaded!", send("GET", link.group(1), null).body);
		return zip;
	}

	@Test
	public void exportZipsTheWorkbookWithItsAttachmentsAndReadme() throws Exception
	{
		Map<String, byte[]> zip = export("{\"exportFormat\":\"xls\",\"pro\":true,\"exportAttachments\":true}");
		assertTrue(zip.keySet().toString(), zip.keySet().containsAll(Arrays.asList(".xls", "export_readme.txt")));
		// The xls entry is parsed with POI's HSSF classes and its text searched for issue
		// summaries.
		String xls = new ExcelExtractor(new HSSFWorkbook(new ByteArrayInputStream(zip.get(".xls")))).getText();
		assertTrue(xls, xls.contains("Pay by card") && xls.contains("Write the payment docs"));
		assertTrue(zip.keySet().toString(), zip.keySet().toString().contains("notes.txt"));

		// two attachments of one name are linked under the names they are stored at
		List<AttachmentData> attachments = ((IssueData) host.getBean(IssueService.class).getIssue(null, 10001L).getIssue()).attachments;
		// Adds two attachments, both named twice.txt, with ids 19000 and 19001, to issue 10001,
		// which is ALPHA-2.
		for (long id = 19000; id < 19002; id++)
		{
			AttachmentData attachment = new AttachmentData();
			attachment.id = id;
			attachment.filename = "twice.txt";
			attachment.content = "Twice";
			attachments.add(attachment);
		}
		zip = export("{\"exportFormat\":\"html\",\"pro\":true,\"exportComments\":true,\"exportCommentOptions\":\"cell\",\"exportAttachments\":true}");
		String html = new String(zip.get(".html"), StandardCharsets.UTF_8);
		assertTrue(html, html.contains("<a href=\"attachments/ALPHA-4/notes.txt\">attachments/ALPHA-4/notes.txt</a><br/><a href=\"attachments/ALPHA-4/plan.txt\">attachments/ALPHA-4/plan.txt</a></td>"));
		assertTrue(html, html.contains("Pay by card") && html.contains("Started on the card form.") && html.contains("/jira/secure/ViewProfile.jspa?name=user"));
		// The first keeps its name, and the second is stored and linked as 1_twice.txt.
		assertTrue(html, html.contains("<a href=\"attachments/ALPHA-2/twice.txt\">attachments/ALPHA-2/twice.txt</a><br/><a href=\"attachments/ALPHA-2/1_twice.txt\">"));
		assertTrue(zip.keySet().toString(), zip.containsKey("attachments/ALPHA-2/1_twice.txt"));

		// A Beta workbook with a non-ASCII name; its download link must keep that name unescaped.
		int other = json("POST", "/workbook/create", "{\"name\":\"\u00dcbersicht\",\"projects\":[\"Beta\"],\"jexcelProductVersion\":\"PRO\"}").get("id").getIntValue();
		send("POST", "/export/export/" + other, "{\"exportFormat\":\"xls\"}");
		String track = send("GET", "/export/trackexport", null).body;
		assertTrue(track, track.contains("/\u00dcbersicht"));
		// This zip is never downloaded, so it is deleted by hand from the temp directory, using
		// the name after /download/.
		new File(System.getProperty("java.io.tmpdir"), track.replaceAll("(?s).*/download/", "").trim()).delete();
	}
}
