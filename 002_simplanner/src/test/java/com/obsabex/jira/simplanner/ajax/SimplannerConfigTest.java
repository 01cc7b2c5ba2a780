/*
 * Tests the configuration resource by calling its methods directly as a named user. A single
 * PluginHost is started for the class from the sample data, and the resource is taken from it as a
 * bean. Each call goes through as() and then entity(). entity() sets CurrentUser, unwraps the
 * Response entity, and clears the user again even when the call throws. The request and response
 * are proxies that answer null to everything, so these tests give the resource no servlet state.
 * Every test uses its own board id, from 6 to 10, because all of them save settings on the same
 * host.
 */
package com.obsabex.jira.simplanner.ajax;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import com.obsabex.jira.simplanner.component.PluginSettingsHelper;
import com.obsabex.jira.simplanner.exception.UnauthorisedException;
import com.obsabex.jira.simplanner.pojo.ActivityColumnConfig;
import com.obsabex.jira.simplanner.pojo.ColumnData;
import com.obsabex.jira.simplanner.pojo.ConfigResponse;
import com.obsabex.jira.simplanner.pojo.PMTypeConfig;
import com.obsabex.jira.simplanner.pojo.PostData;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.host.CurrentUser;
import standin.host.PluginHost;

/**
 * The /ajax/config resource, which sits behind the licence filter, called directly as the signed-in user.
 */
public class SimplannerConfigTest {
	/**
	 * Single quotes are allowed so that test bodies can be written inside Java string literals
	 * without escaping. The issue and table tests import this mapper and the helpers below.
	 */
	static final ObjectMapper JSON = new ObjectMapper().configure(JsonParser.Feature.ALLOW_SINGLE_QUOTES, true);
	/**
	 * The request and response are passed to every resource method only to fill the signature. See
	 * proxy() for what they answer.
	 */
	static final HttpServletRequest REQ = proxy(HttpServletRequest.class);
	static final HttpServletResponse RES = proxy(HttpServletResponse.class);
	/**
	 * These are set once in start() and shared by every test. Settings saved by one test therefore
	 * stay on the host for the others.
	 */
	static PluginHost host;
	static SimplannerAjaxConfigServlet config;

	/**
	 * Defers a call on the resource until as() has set the current user.
	 */
	interface Call {
		Response on(SimplannerAjaxConfigServlet config) throws Exception;
	}

	@BeforeClass
	public static void start() throws Exception {
		// Starts the host from the bundled sample data. The resource comes from host.getBean, so
		// it is wired to that host's services and settings.
		host = PluginHost.start(0, SimplannerConfigTest.class.getResourceAsStream("/standin/sample-data.json"));
		config = host.getBean(SimplannerAjaxConfigServlet.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		host.stop();
	}

	@Test
	public void boardColumnsAreInitialisedSavedRenamedRemovedAndCleared() throws Exception {
		// No PM type attribute is selected on board 6 yet, so the only PM type is "without type".
		// The sub-task types come from project Alpha.
		ConfigResponse init = as("user", c -> c.initColumnConfig(body("{'boardId':'6','projectNames':['Alpha']}", PostData.class), REQ, RES));
		assertEquals(6, init.getHeaders().size());
		assertEquals("[without type]", init.getPmTypes().toString());
		assertEquals("[Sub-task]", init.getSubtaskTypes().toString());
		String backend = "{'boardId':'6','columnName':'Backend','subtaskPrefix':'BD','subtaskType':'Sub-task','projectNames':['Alpha']}";
		as("user", c -> c.saveColumnConfig(body(backend, ActivityColumnConfig.class), REQ, RES));
		List<ActivityColumnConfig> more = JSON.readValue("[{'boardId':'6','columnName':'QA','subtaskPrefix':'QA','projectNames':['Alpha']},"
				+ "{'boardId':'6','columnName':'Docs','projectNames':['Alpha']}]", new TypeReference<List<ActivityColumnConfig>>() {});
		as("user", c -> c.saveColumnConfigs(more, REQ, RES));
		// A rename is a save whose originalColumnName names the old column. The next assertion
		// shows that "Back" keeps the first place and is not appended after Docs.
		as("user", c -> c.saveColumnConfig(body(backend.replace("'Backend'", "'Back','originalColumnName':'Backend'"), ActivityColumnConfig.class), REQ, RES));
		List<Map<String, String>> content = columns("6");
		assertEquals("[Back, QA, Docs]", names(content));
		// a missing sub-task type takes the projects' first; a missing prefix makes the column invalid, kept but never used
		assertEquals("Sub-task", content.get(1).get("Sub-task type"));
		assertEquals("please define false", content.get(2).get("Sub-task prefix") + " " + content.get(2).get("valid"));
		// Docs has no prefix, so the helper leaves it out of the dynamic column names even though
		// loadColumnConfig still returns it.
		assertEquals("[Back, QA]", host.getBean(PluginSettingsHelper.class).getDynamicColumnNamesForBoard("6").toString());
		as("user", c -> c.removeColumnConfig("QA", "6", REQ, RES));
		assertEquals("[Back, Docs]", names(columns("6")));
		// clearConfig removes every column of the board, not only one named column.
		as("user", c -> c.clearConfig("6", REQ, RES));
		assertEquals("[]", names(columns("6")));
	}

	@Test
	public void pmTypeAttributeIsSelectedAndItsRatesMergeWithPlaceholdersAndOther() throws Exception {
		PostData board = body("{'boardId':'7','projectNames':['Alpha']}", PostData.class);
		ConfigResponse attributes = as("user", c -> c.loadPMTypeAttributes(board, REQ, RES));
		assertEquals("[Work Type]", attributes.getPmTypeAttributes().toString());
		assertNull(attributes.getSelectedPMTypeAttribute());
		as("user", c -> c.savePMTypeAttribute("Work Type", "7", REQ, RES));
		// Saving the attribute for board 7 makes the next load report it as the selected one.
		assertEquals("Work Type", ((ConfigResponse) as("user", c -> c.loadPMTypeAttributes(board, REQ, RES))).getSelectedPMTypeAttribute());
		// Each string is left open so that the loop can append the board and attribute fields and
		// the closing brace. One rate sets only an hourly rate and the other only a precision.
		for (String rate : Arrays.asList("{'pmTypeName':'backend','hourlyRate':'50'", "{'pmTypeName':'OTHER','estimationPrecision':'2'")) {
			PMTypeConfig pmConfig = body(rate + ",'boardId':'7','jiraAttribute':'Work Type'}", PMTypeConfig.class);
			as("user", c -> c.savePMTypeConfig(pmConfig, REQ, RES));
		}
		ConfigResponse rates = as("user", c -> c.loadPMConfig("7", "Work Type", REQ, RES));
		assertEquals(4, rates.getHeaders().size());
		List<String> rows = new ArrayList<>();
		for (Map<String, String> row : rates.getContent()) {
			rows.add(row.get("PM Type") + " " + row.get("Hourly rate") + " " + row.get("Estimation precision") + " " + row.get("configSaved"));
		}
		// The rows are sorted so that the assertion does not depend on the resource's order. In
		// natural String order "OTHER" comes before the lowercase types. A saved row shows
		// configSaved 1 and 0 for any unset number, as in "backend 50 0 1". Types never saved show
		// "0 0 null".
		rows.sort(null);
		assertEquals("[OTHER 0 2 1, backend 50 0 1, design 0 0 null, frontend 0 0 null, qa 0 0 null, sitebuild 0 0 null, without type 0 0 null]",
				rows.toString());
	}

	@Test
	public void userPropertiesOverlayEscapedBoardPropertiesAndDefaults() throws Exception {
		// Board properties are saved by admin and the user then saves a personal subtasktype on
		// the same board.
		as("admin", c -> c.saveProperty("8", "currency", "EUR", REQ, RES));
		as("admin", c -> c.saveProperty("8", "subtasktype", "<Sub>", REQ, RES));
		as("user", c -> c.savePropertyForUser("8", "subtasktype", "<Mine>", REQ, RES));
		PostData board = body("{'boardId':'8','projectNames':['Alpha','Beta']}", PostData.class);
		ConfigResponse forUser = as("user", c -> c.loadProperties(board, REQ, RES));
		// Projects Alpha and Beta together still give one sub-task type.
		assertEquals("[Sub-task]", forUser.getSubtaskTypes().toString());
		// The user sees the personal "<Mine>" unescaped over the board value. autocolumnwidth and
		// epicaslabel were never saved and come back as true.
		assertEquals("EUR <Mine> true true", props(forUser));
		// Saving the string "null" makes currency load as USD. The admin has no personal value and
		// sees the board subtasktype HTML-escaped.
		as("admin", c -> c.saveProperty("8", "currency", "null", REQ, RES));
		assertEquals("USD &lt;Sub&gt; true true", props(as("admin", c -> c.loadProperties(board, REQ, RES))));
	}

	@Test
	public void columnWidthsMergePerUserAndHiddenAndCustomFieldColumnsShapeTheTable() throws Exception {
		as("user", c -> c.saveColumnSize(JSON.readValue("{'Story':'100'}", Map.class), "9", REQ, RES));
		// Widths merge per user. Epic is added and Story goes from 100 to 120 instead of the whole
		// map being replaced.
		as("user", c -> c.saveColumnSize(JSON.readValue("{'Epic':'50','Story':'120'}", Map.class), "9", REQ, RES));
		assertEquals("{Epic=50, Story=120}", ((ConfigResponse) as("user", c -> c.getColumnSize("9", REQ, RES))).getColumnSize().toString());
		// Widths are stored per user, so admin gets null for the same board.
		assertNull(((ConfigResponse) as("admin", c -> c.getColumnSize("9", REQ, RES))).getColumnSize());
		as("user", c -> c.saveColumnSettings(Arrays.asList("Description", "storyEstimation"), "9", REQ, RES));
		// customfield_99999 is saved as well, but it does not appear in the column list asserted
		// below.
		as("user", c -> c.saveCustomFieldSettings(Arrays.asList("customfield_10107", "customfield_99999"), "9", REQ, RES));
		// getAllColumnsForBoard is called on the helper and not through the resource. The user is
		// therefore set and cleared here in the same way entity() does it.
		CurrentUser.set(host.getBean(UserManager.class).getUserByName("user"));
		List<String> shown = new ArrayList<>();
		try {
			PostData board = body("{'boardId':'9','projectNames':['Alpha'],'estimationStrategyName':'Points'}", PostData.class);
			for (ColumnData column : host.getBean(PluginSettingsHelper.class).getAllColumnsForBoard(board, CurrentUser.get())) {
				// Each column is shown by its label, or by its custom field id when it has no
				// label, and gets a trailing "-" when hidden.
				shown.add((column.getLabel() == null ? column.getCustomFieldId() : column.getLabel()) + (column.isVisible() ? "" : "-"));
			}
		} finally {
			CurrentUser.clear();
		}
		// Description and Points are hidden by the saved settings. The Points label comes from
		// estimationStrategyName, which is why "storyEstimation" hides it. Only the known custom
		// field is listed.
		assertEquals("[Id-, realId-, Project Name-, Project id-, Affected version, Fix version, Issue Key, assignee, status, Epic-, Story, "
				+ "Sub-task level, Description-, Points-, Story Spent, Story Remaining, Subtask Estimation, Subtask Spent, Subtask Remaining, "
				+ "Color-, issue_type-, pm_type-, status-, closed-, parentEpicId-, parentStoryId-, sprintId-, flagged-, customfield_10107, "
				+ "Sum Spent, Sum Remaining, Remaining Cost]", shown.toString());
	}

	@Test
	public void reportConfigAndTimeTrackingSettingsAreReadBackAndAnonymousCallsRefused() throws Exception {
		// Saved by user and read back by admin, so the report config is shared per board and not
		// kept per user.
		as("user", c -> c.saveReportConfig(JSON.readValue("{'from':'2024-01-01'}", Map.class), "10", REQ, RES));
		assertEquals("{from=2024-01-01}", ((ConfigResponse) as("admin", c -> c.loadReportConfig("10", REQ, RES))).getProperties().toString());
		// Both values come from the host's time tracking settings in the sample data.
		assertEquals("5 8", props(as("user", c -> c.getTimeTrackingSettings(REQ, RES)), "daysPerWeek", "hoursPerDay"));
		try {
			// With no user set, loadReportConfig throws UnauthorisedException instead of answering
			// a Response. The catch below accepts only that exception.
			as(null, c -> c.loadReportConfig("10", REQ, RES));
			throw new AssertionError("anonymous call answered");
		} catch (UnauthorisedException expected) {
		}
	}

	/**
	 * Parses a single-quoted JSON body into the given request type. It is shared with the other
	 * resource tests.
	 */
	static <T> T body(String json, Class<T> type) throws Exception {
		return JSON.readValue(json, type);
	}

	/**
	 * Resolves the user by name, and null stays anonymous. The call runs only inside entity()
	 * after the user is set.
	 */
	private static <T> T as(String user, Call call) throws Exception {
		return entity(user == null ? null : host.getBean(UserManager.class).getUserByName(user), () -> call.on(config));
	}

	/** What a resource answers to a call made as the user (null: anonymous). */
	@SuppressWarnings("unchecked")
	static <T> T entity(ApplicationUser user, Callable<Response> call) throws Exception {
		// No user is set for an anonymous call. The current user stays cleared by the previous
		// call's finally block.
		if (user != null) {
			CurrentUser.set(user);
		}
		try {
			// The cast is unchecked, so a wrong T fails with a ClassCastException where the caller
			// uses the result.
			return (T) call.call().getEntity();
		} finally {
			// The user is cleared even when the call throws, so a failing test never leaves a
			// signed-in user for the next one.
			CurrentUser.clear();
		}
	}

	/**
	 * Answers the rows of the column config saved for the board, each as a map from header to
	 * value.
	 */
	private static List<Map<String, String>> columns(String boardId) throws Exception {
		return ((ConfigResponse) as("user", c -> c.loadColumnConfig(boardId, REQ, RES))).getContent();
	}

	/**
	 * Lists the columns by their "Editor column name" value, in the order the resource returned
	 * them.
	 */
	private static String names(List<Map<String, String>> content) {
		List<String> names = new ArrayList<>();
		for (Map<String, String> column : content) {
			names.add(column.get("Editor column name"));
		}
		return names.toString();
	}

	private static String props(ConfigResponse response, String... keys) {
		List<String> values = new ArrayList<>();
		// With no keys given, it reads the four board properties every property test checks. A
		// missing key is joined as the text "null".
		for (String key : keys.length == 0 ? new String[] { "currency", "subtasktype", "autocolumnwidth", "epicaslabel" } : keys) {
			values.add(response.getProperties().get(key));
		}
		return String.join(" ", values);
	}

	@SuppressWarnings("unchecked")
	static <T> T proxy(Class<T> type) {
		// The handler answers null to every method, including toString and equals. A method with a
		// primitive return type would throw NullPointerException when called on it.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (object, method, args) -> null);
	}
}
