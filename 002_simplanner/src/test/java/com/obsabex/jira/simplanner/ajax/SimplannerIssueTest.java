/*
 * Tests the issue resource by calling its save, delete, migrate, reorder, type change and undo
 * methods directly as "user". Each call goes through call() and entity() from the config test.
 * Most tests first build their own epic, story and sub-task with tree(), so they act on fresh
 * issues and not on each other's. ROW carries the board and project fields every posted row needs.
 * Tests that check state kept per board, such as the undo stack or a column config, replace board
 * id '1' with a letter of their own. The results are checked through the host's issue, link and
 * rank services and not through the resource.
 */
package com.obsabex.jira.simplanner.ajax;

import static com.obsabex.jira.simplanner.ajax.SimplannerConfigTest.JSON;
import static com.obsabex.jira.simplanner.ajax.SimplannerConfigTest.REQ;
import static com.obsabex.jira.simplanner.ajax.SimplannerConfigTest.RES;
import static com.obsabex.jira.simplanner.ajax.SimplannerConfigTest.body;
import static com.obsabex.jira.simplanner.ajax.SimplannerConfigTest.entity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.obsabex.jira.simplanner.pojo.ActivityColumnConfig;
import com.obsabex.jira.simplanner.pojo.MigrateData;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.PostResponse;
import com.obsabex.jira.simplanner.pojo.RowWrapper;
import com.obsabex.jira.simplanner.pojo.SimpleModifyData;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.ws.rs.core.Response;

import org.codehaus.jackson.type.TypeReference;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.PluginHost;

/**
 * The /ajax/issue resource, which sits behind the licence filter, called directly as the signed-in user.
 */
public class SimplannerIssueTest {
	/**
	 * Ends with a comma so that each caller appends its own row fields and the closing brace.
	 * Estimation here counts issues.
	 */
	private static final String ROW = "'boardId':'1','projectId':10000,'projectNames':['Alpha'],'estimationConfigTypeId':'issueCount','estimationStrategyName':'Issue Count',";

	/**
	 * The host and resource are set once in start() and shared by every test.
	 */
	private static PluginHost host;
	private static SimplannerAjaxIssueServlet res;

	@BeforeClass
	public static void start() throws Exception {
		host = PluginHost.start(0, SimplannerIssueTest.class.getResourceAsStream("/standin/sample-data.json"));
		res = host.getBean(SimplannerAjaxIssueServlet.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	@Test
	public void saveCreatesEpicStoryAndSubtaskRowsUnderEachOther() throws Exception {
		// tree() answers ids in posted order: the epic, then the story, then the sub-task.
		List<Long> ids = tree("Refunds");
		assertEquals("Refunds", epicOf(ids.get(1)).getSummary());
		Issue subtask = issue(ids.get(2));
		assertEquals("Sub-task", subtask.getIssueTypeObject().getName());
		// The sub-task from the third posted row gets the story from the second row as its parent,
		// even though it names no parent.
		assertEquals(ids.get(1), subtask.getParentObject().getId());
	}

	@Test
	public void saveTakesNumericOptionIdsOnCreateAndKeepsAStoryEditsColumnPastItsSameLineCells() throws Exception {
		// On create, a custom field option id is posted as a number inside a list, and the answer
		// must carry no error.
		PostResponse created = call(() -> res.save(rows("[{" + ROW + "'column':'Story','modifiedRow':{'Story':'Flagged','issue_type':'Story','sprintId':-1,"
				+ "'customFields':{'customfield_10106':[10103]}}}]"), REQ, RES));
		assertFalse(created.getMessage(), created.isHasError());
		assertTrue(created.getRows().get(0).getRow().isFlagged());
		// Board 'l' is given a same-line column BE with the prefix Backend before a story is
		// edited on that board.
		entity(user(), () -> host.getBean(SimplannerAjaxConfigServlet.class).saveColumnConfig(body("{'boardId':'l','columnName':'BE',"
				+ "'subtaskPrefix':'Backend','subtaskType':'Sub-task','projectNames':['Alpha']}", ActivityColumnConfig.class), REQ, RES));
		Long story = tree("Lane").get(1);
		// The edit posts a value for the BE column on a story row. The answer must have no error
		// and must not ask for the table to be reloaded.
		PostResponse edited = call(() -> res.save(rows("[{" + ROW.replace("'1'", "'l'") + "'column':'Story','modifiedRow':{'Id':" + story
				+ ",'Story':'Lane story','issue_type':'Story','dynamicColumns':{'BE':2}}}]"), REQ, RES));
		assertFalse(edited.getMessage(), edited.isHasError());
		assertFalse(edited.isReloadTable());
	}

	@Test
	public void autoEstimateCountsEachSubtaskOnceAcrossMutuallyBlockingStories() throws Exception {
		List<Long> ping = tree("Ping"), pong = tree("Pong");
		// The two links run in opposite directions between the two stories, giving the loop the
		// test is about.
		host.getBean(IssueLinkManager.class).createIssueLink(ping.get(1), pong.get(1), 10000L, 1L, user());
		host.getBean(IssueLinkManager.class).createIssueLink(pong.get(1), ping.get(1), 10000L, 1L, user());
		PostResponse answer = call(() -> res.save(rows("[{" + ROW + "'autoEstimate':true,'estimationConfigFieldId':'timeoriginalestimate','column':'Sub-task level',"
				+ "'modifiedRow':{'Id':" + ping.get(2) + ",'Sub-task level':'Ping task','Subtask Estimation':2,'issue_type':'Sub-task'}}]"), REQ, RES));
		assertFalse(answer.getMessage(), answer.isHasError());
		// The Ping sub-task is now 2h, or 7200 s, and the Pong sub-task keeps 1.5h, or 5400 s. The
		// story estimate is 12600 s, so each sub-task is counted once despite the loop.
		assertEquals(12600L, (long) issue(ping.get(1)).getOriginalEstimate());
	}

	@Test
	public void kanbanEditOfAResolvedTaskWithAnOpenSubtaskAnswersThePostedRow() throws Exception {
		// First an open sub-task is created under issue 10003, so that the kanban edit of that
		// issue below has a child.
		call(() -> res.save(rows("[{" + ROW + "'parentId':10003,'column':'Sub-task level','modifiedRow':{'Sub-task level':'Docs review','sprintId':-1}}]"), REQ, RES));
		PostResponse answer = call(() -> res.save(rows("[{" + ROW + "'kanbanBoard':true,'column':'Story','modifiedRow':{'Id':10003,'realId':10003,'sprintId':-1,"
				+ "'Story':'Write the payment docs','issue_type':'Task'}}]"), REQ, RES));
		assertFalse(answer.getMessage(), answer.isHasError());
		// The answer carries the posted summary for the edited row.
		assertEquals("Write the payment docs", answer.getRows().get(0).getRow().getStory());
	}

	@Test
	public void saveRefusesASubtaskWithoutAStory() throws Exception {
		// The row has no parentId and no story row precedes it in the batch, so the save is
		// refused with this message.
		PostResponse answer = call(() -> res.save(rows("[{" + ROW + "'column':'Sub-task level','modifiedRow':{'Sub-task level':'Orphan'}}]"), REQ, RES));
		assertEquals("Can't link subtask to epic!", answer.getMessage());
		assertTrue(answer.isHasError());
	}

	@Test
	public void deleteWithChildrenRemovesTheWholeTree() throws Exception {
		List<Long> ids = tree("Gone");
		// Deleting the epic with its children counts all three issues of the tree.
		PostResponse answer = call(() -> res.deleteWithChildren(data("{" + ROW + "'issueIds':[]}"), ids.get(0), REQ, RES));
		assertEquals(3, answer.getDeletedIssueCount());
		for (Long id : ids) {
			assertNull(issue(id));
		}
	}

	@Test
	public void deleteAloneRefusesAParentAndDeletesALeaf() throws Exception {
		List<Long> ids = tree("Leaf");
		// A plain delete refuses the story because it still has a sub-task. The leaf sub-task is
		// then deleted alone and the story survives.
		PostResponse refused = call(() -> res.delete(data("{" + ROW + "'issueIds':[]}"), ids.get(1), REQ, RES));
		assertEquals("Issue with children can not be deleted!", refused.getMessage());
		assertEquals(1, ((PostResponse) call(() -> res.delete(data("{" + ROW + "'issueIds':[]}"), ids.get(2), REQ, RES))).getDeletedIssueCount());
		assertNull(issue(ids.get(2)));
		assertEquals("Leaf story", issue(ids.get(1)).getSummary());
	}

	@Test
	public void deleteWithSubtasksTakesStoriesWithTheirSubtasksAndSkipsTheDeleted() throws Exception {
		List<Long> ids = tree("Batch");
		// Both the story and its own sub-task are listed. The count stays 2 because the sub-task
		// goes with its story and is not counted again, and the epic is untouched.
		PostResponse answer = call(() -> res.deleteWithSubtasks(data("{" + ROW + "'issueIds':[" + ids.get(1) + "," + ids.get(2) + "]}"), REQ, RES));
		assertFalse(answer.getMessage(), answer.isHasError());
		assertEquals(2, answer.getDeletedIssueCount());
		assertNull(issue(ids.get(1)));
		assertEquals("Batch", issue(ids.get(0)).getSummary());
	}

	@Test
	public void migrateMovesAStoryFromItsEpicToAnother() throws Exception {
		List<Long> ids = tree("Move");
		// The assertions below show 10000 is the epic ALPHA-1. Exactly one epic link remains
		// afterwards, so the old link is replaced and not kept beside the new one.
		assertEquals("Ok", ((PostResponse) call(() -> res.migrate(migrate("{'newParentId':10000,'issues':[" + ids.get(1) + "]}"), REQ, RES))).getMessage());
		List<IssueLink> epicLinks = epicLinks(ids.get(1));
		assertEquals(1, epicLinks.size());
		assertEquals("ALPHA-1", epicLinks.get(0).getSourceObject().getKey());
	}

	@Test
	public void migrateToANegativeParentDetachesAndToAMissingOneFails() throws Exception {
		List<Long> ids = tree("Loose");
		// A negative new parent removes the story's epic link.
		call(() -> res.migrate(migrate("{'newParentId':-1,'issues':[" + ids.get(1) + "]}"), REQ, RES));
		assertTrue(epicLinks(ids.get(1)).isEmpty());
		// A parent id that does not resolve to an issue gives this message instead of an
		// exception.
		PostResponse answer = call(() -> res.migrate(migrate("{'newParentId':999,'issues':[" + ids.get(1) + "]}"), REQ, RES));
		assertEquals("No issue found with id: 999", answer.getMessage());
	}

	@Test
	public void reorderKeepsTheGivenOrderAfterAnAnchorAndRanksFirstOrBefore() throws Exception {
		// The listed issues are ranked after the anchor in the given order: 10002, then 10000,
		// then 10100.
		call(() -> res.reorder(migrate("{'issues':[10000,10100],'issueAfterId':10002}"), REQ, RES));
		assertTrue(before(10002, 10000) && before(10000, 10100));
		// "first" ranks 10003 ahead of 10001. The next call places 10100 before 10001 while 10003
		// stays ahead of 10100.
		call(() -> res.reorder(migrate("{'issues':[10003],'first':true}"), REQ, RES));
		assertTrue(before(10003, 10001));
		call(() -> res.reorder(migrate("{'issues':[10100],'issueBeforeId':10001}"), REQ, RES));
		assertTrue(before(10100, 10001) && before(10003, 10100));
	}

	@Test
	public void setIssueTypeChangesTheTypeByName() throws Exception {
		List<Long> ids = tree("Typed");
		PostResponse answer = call(() -> res.setIssueType(type(ids.get(1), "Task"), REQ, RES));
		assertEquals("Ok", answer.getMessage());
		assertEquals("Task", issue(ids.get(1)).getIssueTypeObject().getName());
		// The same call refuses to turn the story into a sub-task and answers with an error.
		assertTrue(((PostResponse) call(() -> res.setIssueType(type(ids.get(1), "Sub-task"), REQ, RES))).isHasError());
	}

	@Test
	public void undoRestoresTheLastEditAndTheStackKeepsTen() throws Exception {
		Long story = tree("Undo").get(1);
		// Eleven edits are made, Edit 0 to Edit 10, but the count below is 10, so the undo stack
		// for board 'u' keeps at most ten.
		for (int i = 0; i <= 10; i++) {
			String edit = "[{" + ROW.replace("'1'", "'u'") + "'column':'Story','modifiedRow':{'Id':" + story + ",'Story':'Edit " + i + "','issue_type':'Story'}}]";
			PostResponse answer = call(() -> res.save(rows(edit), REQ, RES));
			assertFalse(answer.getMessage(), answer.isHasError());
		}
		assertEquals(10, (int) call(() -> res.undoCount("u", REQ, RES)));
		assertEquals("Ok", ((PostResponse) call(() -> res.undo("u", REQ, RES))).getMessage());
		// Undo reverts the last edit, Edit 10, to the summary before it and takes one entry off
		// the stack.
		assertEquals("Edit 9", issue(story).getSummary());
		assertEquals(9, (int) call(() -> res.undoCount("u", REQ, RES)));
	}

	@Test
	public void undoRestoresAFractionalEstimate() throws Exception {
		Long subtask = tree("Hours").get(2);
		call(() -> res.save(rows("[{" + ROW.replace("'1'", "'h'") + "'column':'Sub-task level','modifiedRow':{'Id':" + subtask
				+ ",'Sub-task level':'Hours task','Subtask Estimation':3,'issue_type':'Sub-task'}}]"), REQ, RES));
		// The posted estimate of 3 is stored as 10800 s, three hours. The 1.5 from tree() was 5400
		// s.
		assertEquals(10800L, (long) issue(subtask).getOriginalEstimate());
		call(() -> res.undo("h", REQ, RES));
		// Undo brings back 5400 s, so the half hour of the 1.5 hour estimate survives the round
		// trip.
		assertEquals(5400L, (long) issue(subtask).getOriginalEstimate());
	}

	/** Creates an epic, a story and a sub-task in one batch, as the planner posts new rows; answers their ids. */
	private static List<Long> tree(String name) throws Exception {
		// The rows carry no "column" field. The third row has no issue_type or parent, yet the
		// checks elsewhere show it is created as a sub-task of the story in the same batch.
		PostResponse answer = call(() -> res.save(rows("[{" + ROW + "'modifiedRow':{'Epic':'" + name + "','issue_type':'Epic'}},"
				+ "{" + ROW + "'modifiedRow':{'Story':'" + name + " story','issue_type':'Story'}},{" + ROW + "'modifiedRow':{'Sub-task level':'" + name + " task','Subtask Estimation':1.5}}]"), REQ, RES));
		assertFalse(answer.getMessage(), answer.isHasError());
		List<Long> ids = new ArrayList<>();
		for (RowWrapper row : answer.getRows()) {
			// Every answered row must be a create, so the ids are those of new issues and not of
			// existing ones.
			assertTrue(row.isCreate());
			ids.add(row.getRow().getId());
		}
		return ids;
	}

	private static Issue issue(long id) {
		// Looked up with no user. The tests expect a null issue once it has been deleted.
		return host.getBean(IssueService.class).getIssue(null, id).getIssue();
	}

	/**
	 * Keeps only the inward links of the type named "Epic-Story Link". Their source is the epic.
	 */
	private static List<IssueLink> epicLinks(long id) {
		List<IssueLink> links = new ArrayList<>();
		for (IssueLink link : host.getBean(IssueLinkManager.class).getInwardLinks(id)) {
			if (link.getIssueLinkType().getName().equals("Epic-Story Link")) {
				links.add(link);
			}
		}
		return links;
	}

	private static Issue epicOf(long id) {
		return epicLinks(id).get(0).getSourceObject();
	}

	/**
	 * The comparison must be negative for the first issue to rank ahead of the second.
	 */
	private static boolean before(long first, long second) {
		return host.getBean(RankService.class).compareIssuePosition(10105, issue(first), issue(second)) < 0;
	}

	private static List<PostData> rows(String json) throws Exception {
		// A save body is a list of rows, so the anonymous TypeReference keeps the element type for
		// Jackson.
		return JSON.readValue(json, new TypeReference<List<PostData>>() { });
	}

	private static PostData data(String json) throws Exception {
		return body(json, PostData.class);
	}

	private static MigrateData migrate(String json) throws Exception {
		return body(json, MigrateData.class);
	}

	private static SimpleModifyData type(Long issueId, String name) {
		// Built directly rather than parsed, with the issue id and the new type name as the value.
		SimpleModifyData data = new SimpleModifyData();
		data.setIssueId(issueId);
		data.setModifyValue(name);
		return data;
	}

	private static <T> T call(Callable<Response> call) throws Exception {
		// Every issue test runs as "user".
		return entity(user(), call);
	}

	private static ApplicationUser user() {
		return host.getBean(UserManager.class).getUserByName("user");
	}
}
