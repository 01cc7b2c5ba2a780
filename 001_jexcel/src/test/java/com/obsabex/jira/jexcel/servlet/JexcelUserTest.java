/*
 * Exercises the user REST resources through one PluginHost started on the sample data for the
 * whole class, acting as sample users whose password equals their name. Collaboration tracks who
 * has a workbook id open, the campaign keeps each user's answers to questions plus a visibility
 * flag, and the issue panel keeps a boolean per user. PropertyService is reached directly to store
 * values that the HTTP calls then have to deal with.
 */
package com.obsabex.jira.jexcel.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obsabex.jira.jexcel.component.PropertyService;
import com.obsabex.jira.jexcel.pojo.JExcelPropertyKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.PluginHost;

/**
 * Collaboration, the survey campaign and the issue panel state over HTTP.
 */
public class JexcelUserTest
{
	private static final String REST = "/rest/jexcel/1.0/user";
	private static final String JSON = "application/json";

	private static PluginHost host;

	@BeforeClass
	public static void start() throws Exception
	{
		host = PluginHost.start(0, JexcelUserTest.class.getResourceAsStream("/standin/sample-data.json"));
	}

	@AfterClass
	public static void stop() throws Exception
	{
		host.stop();
	}

	private static String send(String method, String path, String user, String body) throws Exception
	{
		PluginHost.Answer answer = host.send(method, REST + path, user + ":" + user, JSON, body);
		// Every call must answer 200; the body serves as the failure message.
		assertEquals(answer.body, 200, answer.status);
		return answer.body;
	}

	@Test
	public void collaboratorsSeeEachOtherOnceUntilTheyLeave() throws Exception
	{
		// The first visitor of workbook 7 sees no one, and the second sees the first by name and
		// display name.
		assertEquals("[]", send("GET", "/collaboration/7", "user", null));
		String others = send("GET", "/collaboration/7", "other", null);
		assertTrue(others, others.contains("\"userName\":\"user\"") && others.contains("\"userDisplayName\":\"Plain User\""));
		send("GET", "/collaboration/7", "other", null);
		String seen = send("GET", "/collaboration/7", "user", null);
		// user sees other exactly once, however often other polls, and only under workbook 7: id 8
		// stays empty.
		assertTrue(seen, seen.startsWith("[{\"key\":\"other\"") && !seen.contains("},{"));
		assertEquals("[]", send("GET", "/collaboration/8", "user", null));

		// DELETE without an id removes other, so user sees no one again.
		send("DELETE", "/collaboration", "other", null);
		assertEquals("[]", send("GET", "/collaboration/7", "user", null));
		send("GET", "/collaboration/7", "other", null);
		// After admin's DELETE on workbook 7, user again sees no one there, even though other had
		// just polled it.
		send("DELETE", "/collaboration/7", "admin", null);
		assertEquals("[]", send("GET", "/collaboration/7", "user", null));
	}

	@Test
	public void campaignAnswersOneEachAndVisibilityFollowsPluginVersion() throws Exception
	{
		String questions = send("GET", "/campaign", "user", null);
		// Unanswered questions show -1 for position and answerId, and answering question 1 fails
		// with 500.
		assertTrue(questions, questions.startsWith("[{\"questionId\":13,\"questionContent\":\"idea\",\"position\":-1,\"answerId\":-1,\"stringAnswer\":null},{\"questionId\":15,"));
		assertEquals(500, host.send("POST", REST + "/campaign", "user:user", JSON, "{\"questionId\":1,\"answer\":2}").status);

		send("POST", "/campaign", "user", "{\"questionId\":5,\"answer\":2}");
		// A second answer to question 5 replaces the first: the list then shows answerId 1 at
		// position 1.
		send("POST", "/campaign", "user", "{\"questionId\":5,\"answer\":1}");
		send("POST", "/campaign", "user", "{\"questionId\":13,\"stringAnswer\":\"More\"}");
		questions = send("GET", "/campaign", "user", null);
		assertTrue(questions, questions.contains("\"questionId\":5,\"questionContent\":\"access-restrictions\",\"position\":1,\"answerId\":1,"));
		// A free-text answer is kept with answerId -1.
		assertTrue(questions, questions.contains("\"answerId\":-1,\"stringAnswer\":\"More\""));
		// Answers are per user, so other still sees question 5 unanswered.
		assertTrue(send("GET", "/campaign", "other", null).contains("\"questionId\":5,\"questionContent\":\"access-restrictions\",\"position\":1,\"answerId\":-1,"));
		send("DELETE", "/campaign", "user", null);
		assertEquals(-1, send("GET", "/campaign", "user", null).indexOf("\"answerId\":1"));

		PropertyService properties = host.getBean(PropertyService.class);
		String key = JExcelPropertyKey.CAMPAIGN_VISIBILITY.toString();
		assertEquals("true", send("GET", "/campaign/visible", "user", null));
		send("DELETE", "/campaign/visible", "user", null);
		// Hiding the campaign affects only the user who hid it.
		assertEquals("false", send("GET", "/campaign/visible", "user", null));
		assertEquals("true", send("GET", "/campaign/visible", "other", null));
		// After "0.9" is stored as user's visibility value, the campaign is visible again and
		// reading it has removed the stored value.
		properties.createOrUpdateUniqueOwnerProperty(key, "0.9", "user", null);
		assertEquals("true", send("GET", "/campaign/visible", "user", null));
		assertEquals(null, properties.getPropertyForOwner(key, "user"));
	}

	@Test
	public void issuePanelStateIsKeptPerUser() throws Exception
	{
		// The panel state is true before anything has been stored.
		assertEquals("true", send("GET", "/issuepanel", "user", null));
		send("PUT", "/issuepanel/false", "user", null);
		assertEquals("false", send("GET", "/issuepanel", "user", null));
		assertEquals("true", send("GET", "/issuepanel", "other", null));
		send("PUT", "/issuepanel/true", "user", null);
		assertEquals("true", send("GET", "/issuepanel", "user", null));

		// a second stored value is replaced along with the first by the next save
		host.getBean(PropertyService.class).createProperty(JExcelPropertyKey.ISSUE_PANEL_STATE.toString(), "true", "user", "1");
		send("PUT", "/issuepanel/false", "user", null);
		// false comes back, so the save didn't leave the extra stored true value to be read
		// instead.
		assertEquals("false", send("GET", "/issuepanel", "user", null));
	}
}
