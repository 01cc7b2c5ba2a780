package com.obsabex.jira.jexcel.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every collection here is filled once in the static block and stays mutable. htmlDependentFields
 * and notCacheableFields are not final either, so they can be reassigned.
 */
public class PluginConstants {

	// Data chunk size.
	public static final int DATA_CHUNK_SIZE = 250;

	// Regex for extracting the value from Tempo HTML field
	public static final String TEMPO_FIELD_VALUE_REGEX = ">\\s*(.*?)\\s*<";

	// Regex for extracting custom field from Service Desk HTML field
	public static final String SD_FIELD_VALUE_REGEX = ">([0-9:-]+)<";

	// Regex for extracting sum column
	public static final String SUM_FIELD_REGEX = "(\\d+)";

	// Regex for extracting sum of progress column
	public static final String SUM_PROGRESS_REGEX = ">(\\d*)%";

	// Mocked parent key for reading top issues
	public static final String MOCKED_PARENT_KEY = "MOCK";
	
	// Jira sysadmin options
	public static final String JIRA_OPTION_ALLOWUNASSIGNED = "jira.option.allowunassigned";

	// Jira subtask link key
	public static final String JIRA_SUBTASK_LINK = "jira_subtask_link";

	// Display params
	public static final Map<String, Object> DISPLAY_PARAMS = new HashMap<String, Object>();

	// Read only (updates) fields
	public static final List<String> READ_ONLY_FIELDS = new ArrayList<String>();

	// Read only (creates) fields
	public static final List<String> CREATE_READ_ONLY_FIELDS = new ArrayList<String>();

	// Non resizable (back end enforced) fields
	public static final List<String> NOT_RESIZABLE_FIELDS = new ArrayList<String>();

	// Main thread columns
	public static final List<String> MAIN_THREAD_COLUMNS = new ArrayList<String>();

	// Fields require extend HTML
	public static List<String> htmlDependentFields = new ArrayList<String>();

	// Not cacheable fields
	public static List<String> notCacheableFields = new ArrayList<String>();

	// History fields mapping
	public static final Map<String, String> HISTORY_FIELD_MAPPING = new HashMap<String, String>();

	static {

		// Entries mix i18n heading keys with custom field type keys. Both kinds are matched as
		// plain strings.
		htmlDependentFields.add("common.concepts.time.spent");
		htmlDependentFields.add("common.concepts.aggregate.original.estimate");
		htmlDependentFields.add("common.concepts.aggregate.progress.bar");
		htmlDependentFields.add("common.concepts.aggregate.remaining.estimate");
		htmlDependentFields.add("common.concepts.aggregate.time.spent");
		htmlDependentFields.add("com.tempoplugin.tempo-teams:team.customfield");
		htmlDependentFields.add("com.tempoplugin.tempo-accounts:accounts.customfield");
		htmlDependentFields.add("com.atlassian.servicedesk:sd-sla-field");
		htmlDependentFields.add("common.concepts.progress.bar");

		notCacheableFields.add("progress");

		// One shared map. Every caller that receives it sees the same issue_navigator flag.
		DISPLAY_PARAMS.put("issue_navigator", true);

		// ColumnEnum related read only fields
		for (ColumnEnum ce : ColumnEnum.values()) {
			// ColumnEnum entries flagged update-read-only come first, then a fixed list. This is a
			// List, so a key from both sources would appear twice.
			if (ce.isUpdateReadOnly()) {
				READ_ONLY_FIELDS.add(ce.getKey());
			}
		}
		READ_ONLY_FIELDS.add("com.atlassian.servicedesk:vp-origin");
		READ_ONLY_FIELDS.add("com.atlassian.servicedesk:sd-sla-field");
		READ_ONLY_FIELDS.add("com.atlassian.servicedesk:sd-request-participants");
		READ_ONLY_FIELDS.add("com.pyxis.greenhopper.jira:gh-lexo-rank");
		READ_ONLY_FIELDS.add("com.pyxis.greenhopper.jira:gh-epic-color");

		// ColumnEnum related create read only and non resizable fields
		for (ColumnEnum ce : ColumnEnum.values()) {
			if (ce.isCreateReadOnly()) {
				CREATE_READ_ONLY_FIELDS.add(ce.getKey());
			}
			if (ce.isResizeDisabled()) {
				NOT_RESIZABLE_FIELDS.add(ce.getKey());
			}
		}
		// The same five keys as in READ_ONLY_FIELDS. The two lists are kept in step by hand.
		CREATE_READ_ONLY_FIELDS.add("com.atlassian.servicedesk:vp-origin");
		CREATE_READ_ONLY_FIELDS.add("com.atlassian.servicedesk:sd-sla-field");
		CREATE_READ_ONLY_FIELDS.add("com.atlassian.servicedesk:sd-request-participants");
		CREATE_READ_ONLY_FIELDS.add("com.pyxis.greenhopper.jira:gh-lexo-rank");
		CREATE_READ_ONLY_FIELDS.add("com.pyxis.greenhopper.jira:gh-epic-color");

		// Main thread columns
		// SD and links
		MAIN_THREAD_COLUMNS.add("com.atlassian.servicedesk:sd-sla-field");
		// Issue links sit in this list next to the Service Desk fields and the four sum columns.
		MAIN_THREAD_COLUMNS.add("issue.column.heading.issuelinks");
		MAIN_THREAD_COLUMNS.add("com.atlassian.servicedesk:vp-origin");
		// Sum columns
		MAIN_THREAD_COLUMNS.add(ColumnEnum.SUM_OF_ORIGINAL_ESTIMATE.getKey());
		MAIN_THREAD_COLUMNS.add(ColumnEnum.SUM_OF_PROGRESS.getKey());
		MAIN_THREAD_COLUMNS.add(ColumnEnum.SUM_OF_REMAINING_ESTIMATE.getKey());
		MAIN_THREAD_COLUMNS.add(ColumnEnum.SUM_OF_TIME_SPENT.getKey());

		// History fields
		HISTORY_FIELD_MAPPING.put("components", "Component");
		// Maps field ids to change-history field names. A second put with the same key replaces
		// the earlier name.
		HISTORY_FIELD_MAPPING.put("jExcelParentIssue", "Parent Issue");
		HISTORY_FIELD_MAPPING.put("fixVersions", "Fix Version");
		HISTORY_FIELD_MAPPING.put("versions", "Version");
		HISTORY_FIELD_MAPPING.put("issuelinks", "Link");

	}
}
