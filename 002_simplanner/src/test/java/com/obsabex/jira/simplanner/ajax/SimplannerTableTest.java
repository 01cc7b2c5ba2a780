/*
 * Tests the table resource's load, versions and report calls against the sample data. Board
 * settings are written straight through PluginSettingsHelper or through the config resource.
 * load() completes the BOARD prefix with a board id and optional extra fields. rows() then
 * flattens the answered table into sprint headers, placeholder epics and issue keys for each test
 * to compare. Each test uses its own board id because settings saved on the shared host stay for
 * the other tests.
 */
package com.obsabex.jira.simplanner.ajax;

import static com.obsabex.jira.simplanner.ajax.SimplannerConfigTest.JSON;
import static com.obsabex.jira.simplanner.ajax.SimplannerConfigTest.REQ;
import static com.obsabex.jira.simplanner.ajax.SimplannerConfigTest.RES;
import static com.obsabex.jira.simplanner.ajax.SimplannerConfigTest.body;
import static com.obsabex.jira.simplanner.ajax.SimplannerConfigTest.entity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.obsabex.jira.simplanner.component.PluginCustomFieldService;
import com.obsabex.jira.simplanner.component.PluginSettingsHelper;
import com.obsabex.jira.simplanner.pojo.ActivityColumnConfig;
import com.obsabex.jira.simplanner.pojo.ConfigResponse;
import com.obsabex.jira.simplanner.pojo.GetResponse;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.Row;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ws.rs.core.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.PluginHost;

/**
 * The /ajax/table resource, which sits behind the licence filter, called directly as the signed-in user.
 */
public class SimplannerTableTest {
	/**
	 * The prefix ends at 'boardId': so that load() appends the quoted id, any extra fields and the
	 * brace. The sprints are listed out of sequence order, yet the tables asserted below start
	 * with sprint 2 and then 3, and sprint 1 (CLOSED) does not appear.
	 */
	private static final String BOARD = "{'projectNames':['Alpha'],'boardQuery':'project = ALPHA ORDER BY Rank ASC','timeTrackingEnabled':true,"
			+ "'estimationStrategyName':'Story Points','estimationConfigFieldId':'customfield_10107','estimationConfigTypeId':'field',"
			+ "'completedIssueStatuses':['Done'],'sprints':[{'id':1,'state':'CLOSED','sequence':1},{'id':3,'state':'FUTURE','sequence':3},"
			+ "{'id':2,'state':'ACTIVE','sequence':2}],'boardId':";
	/**
	 * These are set once in start() and shared by every test.
	 */
	static PluginHost host;
	static ApplicationUser user;
	static PluginSettingsHelper settings;

	/**
	 * Defers a call on the table resource until entity() has set the user.
	 */
	interface Call {
		Response on(SimplannerAjaxTableServlet table) throws Exception;
	}

	@BeforeClass
	public static void start() throws Exception {
		host = PluginHost.start(0, SimplannerTableTest.class.getResourceAsStream("/standin/sample-data.json"));
		user = host.getBean(UserManager.class).getUserByName("user");
		settings = host.getBean(PluginSettingsHelper.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	@Test
	public void boardTableComesInSprintSectionsWithTheBoardSettings() throws Exception {
		// A board property and a personal property are saved first so that the load can report
		// them back.
		settings.saveProperty("13", "subtasktype", "Sub-task");
		settings.savePropertyForUser("13", "confirmdelete", "true", user);
		GetResponse table = load("13", "");
		// the closed task in the backlog is hidden; epics come as labels
		assertEquals("[S2, ALPHA-2, ALPHA-3, S3, S-1]", rows(table));
		// These are the positions of the three sprint header rows S2, S3 and S-1 in the content
		// list.
		assertEquals("[0, 3, 4]", table.getSprintIndexes().toString());
		assertEquals("Checkout", table.getEpics().get(10000L).getEpic());
		// The story's Story Points value comes from customfield_10107, the estimation field given
		// in BOARD.
		assertEquals("{Story Points=5.0}", table.getContent().get(1).getDynamicColumns().toString());
		assertEquals("Story Points", table.getColumns().get(13).getLabel());
		// The default sub-task type is the saved board property and confirmDelete the saved user
		// property. The undo count is 0 because nothing was edited on board 13.
		assertEquals("[Sub-task] [without type] Sub-task true 0 Rank", table.getSubtaskTypes() + " " + table.getPmTypes() + " "
				+ table.getDefaultSubtaskType() + " " + table.isConfirmDelete() + " " + table.getNumberOfRemainingUndoActions() + " "
				+ table.getRankFieldName());
		// Project Alpha's standard types are Story and Task. The Sub-task type is not among them.
		assertEquals(new HashSet<>(Arrays.asList("Story", "Task")), table.getStandardIssueTypes().get("Alpha"));
		assertEquals(2, table.getVersions().get("Alpha").size());
		assertTrue(table.getRequiredFieldsByPrj().get("Alpha").get("Story").contains("summary"));
	}

	@Test
	public void withoutEpicLabelsRowsNestEpicStorySubtaskPerSprint() throws Exception {
		settings.savePropertyForUser("15", "epicaslabel", "false", user);
		// With epicaslabel off for this user, each sprint section gets its own epic rows. A
		// section can start with a "-" placeholder, and ALPHA-1 appears in more than one section.
		assertEquals("[S2, -, ALPHA-1, ALPHA-2, ALPHA-3, S3, -, S-1, -, ALPHA-1]", rows(load("15", "")));
	}

	@Test
	public void kanbanBoardWithoutEpicLabelsLeavesOutTheFullyResolvedTask() throws Exception {
		settings.savePropertyForUser("26", "epicaslabel", "false", user);
		// The kanban flag on board 26 gives the same rows as the scrum board 15.
		assertEquals("[S2, -, ALPHA-1, ALPHA-2, ALPHA-3, S3, -, S-1, -, ALPHA-1]", rows(load("26", ",'kanbanBoard':true")));
	}

	@Test
	public void customFieldColumnOfUsersCarriesNoOptionIds() throws Exception {
		CustomFieldManager fields = host.getBean(CustomFieldManager.class);
		// A multi-user picker field is created and given the user as value on issue 10001.
		CustomField reviewers = fields.createCustomField("Reviewers", null, fields.getCustomFieldType("com.atlassian.jira.plugin.system.customfieldtypes:multiuserpicker"),
				null, new ArrayList<>(), new ArrayList<>());
		reviewers.updateValue(null, host.getBean(IssueService.class).getIssue(user, 10001L).getIssue(), new ModifiedValue(null, Arrays.asList(user)),
				new DefaultIssueChangeHolder());
		config(c -> c.saveCustomFieldSettings(Arrays.asList(reviewers.getId()), "34", REQ, RES));
		GetResponse table = load("34", "");
		assertEquals("[S2, ALPHA-2, ALPHA-3, S3, S-1]", rows(table));
		// The field is listed for the row, but its value list is empty because a user value
		// carries no option ids.
		assertEquals("{" + reviewers.getId() + "=[]}", table.getContent().get(1).getCustomFields().toString());
	}

	@Test
	public void quickFiltersAreSavedAndReusedAndBringInTheMissingParentStory() throws Exception {
		// filtersChanged with a filter saves it for the board. The filter matches only ALPHA-3,
		// but ALPHA-2 is still shown, which is the missing parent story.
		assertEquals("[S2, ALPHA-2, ALPHA-3, S3, S-1]", rows(load("16", ",'filtersChanged':true,'filters':[{'id':7,'value':'key = ALPHA-3'}]")));
		ConfigResponse saved = config(c -> c.getSavedQuickFilters("16", REQ, RES));
		assertEquals("7 key = ALPHA-3", saved.getFilters().get(0).getId() + " " + saved.getFilters().get(0).getValue());
		// No filters are posted here, yet the table is the same, so the saved filter is reused.
		assertEquals("[S2, ALPHA-2, ALPHA-3, S3, S-1]", rows(load("16", "")));
		// A filter whose query cannot be parsed leaves no saved filters, as the next assertion
		// shows.
		load("16", ",'filtersChanged':true,'filters':[{'id':8,'value':'summary ~ ((('}]");
		assertEquals(0, ((ConfigResponse) config(c -> c.getSavedQuickFilters("16", REQ, RES))).getFilters().size());
	}

	@Test
	public void sameLineSubtaskFoldsIntoItsStoryRow() throws Exception {
		ActivityColumnConfig column = body("{'boardId':'17','columnName':'BE','subtaskPrefix':'Backend','subtaskType':'Sub-task','projectNames':['Alpha']}",
				ActivityColumnConfig.class);
		config(c -> c.saveColumnConfig(column, REQ, RES));
		GetResponse table = load("17", "");
		// ALPHA-3 carries the column's prefix, so it leaves the row list and its estimate shows on
		// the story row as BE=2.0.
		assertEquals("[S2, ALPHA-2, S3, S-1]", rows(table));
		Row story = table.getContent().get(1);
		// TreeMap sorts the keys so that the text does not depend on the map's own order. The
		// serialised meta must begin with ALPHA-3's id and key.
		assertEquals("{BE=2.0, Story Points=5.0}", new TreeMap<>(story.getDynamicColumns()).toString());
		assertTrue(JSON.writeValueAsString(story.getSubtaskIdsMeta()).startsWith("{\"BE\":{\"id\":10002,\"key\":\"ALPHA-3\""));
	}

	@Test
	public void versionsOfTheBoardProjectsBySequence() throws Exception {
		// The projects are asked for in Beta, Alpha order. TreeMap orders the keys by name, and
		// inside each project the versions come by sequence.
		Map<String, Object> versions = new TreeMap<String, Object>((Map<String, Object>) as(t -> t.versions(body("{'projectNames':['Beta','Alpha']}", PostData.class), REQ, RES)));
		assertEquals("{\"Alpha\":[{\"id\":10000,\"name\":\"1.0\",\"sequence\":1},{\"id\":10001,\"name\":\"2.0\",\"sequence\":2}],"
				+ "\"Beta\":[{\"id\":10002,\"name\":\"1.0\",\"sequence\":1}]}", JSON.writeValueAsString(versions));
	}

	@Test
	public void reportSumsOpenSubtaskEstimatesByPmType() throws Exception {
		PostData board = body("{'boardId':'21','projectNames':['Beta']}", PostData.class);
		// Before a PM type attribute is chosen, everything falls under "without type" with nothing
		// summed.
		assertEquals("{without type=0.0}", report(board));
		settings.savePMTypeAttribute("21", "Work Type");
		IssueService issues = host.getBean(IssueService.class);
		// Each entry is a Work Type and an estimate, where "-" means no Work Type is set.
		for (String part : new String[] { "backend 1h", "backend 30m", "qa 2h", "- 1h" }) {
			String[] typeAndEstimate = part.split(" ");
			IssueInputParameters params = issues.newIssueInputParameters().setProjectId(10100L).setIssueTypeId("10003").setSummary(part)
					.setOriginalEstimate(typeAndEstimate[1]);
			if (!typeAndEstimate[0].equals("-")) {
				// The option id is looked up by name for board 21 and passed as text.
				String workType = host.getBean(PluginCustomFieldService.class).getListOptionByName(typeAndEstimate[0], "Work Type", "21").getOptionId() + "";
				params.addCustomFieldValue(host.getBean(CustomFieldManager.class).getCustomFieldObjectByName("Work Type").getId(), workType);
			}
			// Validated as a sub-task of 10100, and the assertion message shows the errors when it
			// fails.
			IssueService.CreateValidationResult valid = issues.validateSubTaskCreate(user, 10100L, params);
			assertTrue(valid.getErrorCollection().toString(), valid.isValid());
			issues.create(user, valid);
		}
		// backend sums 1h and 30m to 5400 s, qa is 7200 s, and the sub-task without a type gives
		// 3600 s under "without type".
		assertEquals("{backend=5400.0, qa=7200.0, without type=3600.0}", report(board));
	}

	private static GetResponse load(String boardId, String more) throws Exception {
		PostData data = body(BOARD + "'" + boardId + "'" + more + "}", PostData.class);
		return as(t -> t.load(data, REQ, RES));
	}

	private static String report(PostData board) throws Exception {
		List<Row> report = as(t -> t.report(board, REQ, RES));
		// Only the first report row is read. TreeMap fixes the key order for the comparison.
		return new TreeMap<>(report.get(0).getDynamicColumns()).toString();
	}

	/** Sprint headers as S and the sprint id, placeholder epics as -, issues by key. */
	private static String rows(GetResponse table) {
		List<String> rows = new ArrayList<>();
		for (Row row : table.getContent()) {
			// A sprint header shows as S plus its sprint id. A row without an issue key shows as
			// "-", and every other row shows its key.
			rows.add("sprint".equals(row.getIssueType()) ? "S" + row.getSprintId() : row.getIssueKey() == null ? "-" : row.getIssueKey());
		}
		return rows.toString();
	}

	private static <T> T as(Call call) throws Exception {
		// Every table call runs as "user".
		return entity(user, () -> call.on(host.getBean(SimplannerAjaxTableServlet.class)));
	}

	/**
	 * Used to save and read board settings through the config resource, also as "user".
	 */
	private static <T> T config(SimplannerConfigTest.Call call) throws Exception {
		return entity(user, () -> call.on(host.getBean(SimplannerAjaxConfigServlet.class)));
	}
}
