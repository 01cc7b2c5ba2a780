/*
 * Declares the settings store behind the planner's boards: string properties, activity column and
 * PM type configs, column sizes, hidden and custom-field column lists, project names, report
 * configs and quick filter states. Except for the converter methods, initColumnConfigs and
 * getAllColumnsForBoard, each method is keyed by a board id. Configs come both as typed objects
 * and as string maps, and the converter methods move between the two shapes. Many setters have a
 * getter with matching key arguments, such as saveColumnSize and getColumnSize.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.simplanner.pojo.ActivityColumnConfig;
import com.obsabex.jira.simplanner.pojo.ColumnData;
import com.obsabex.jira.simplanner.pojo.PMTypeConfig;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.QuickFilter;

import java.util.List;
import java.util.Map;

/**
 * Reads and writes plugin settings for boards and users. Plain values are addressed by board id plus
 * property name, and the ApplicationUser overloads take the user in addition.
 */
public interface PluginSettingsHelper {
	void saveProperty(String boardId, String propName, String value);

	String getProperty(String boardId, String propName);

	/**
	 * Per-user counterpart of saveProperty, taking the same board id and property name plus the user.
	 */
	void savePropertyForUser(String boardId, String propName, String value, ApplicationUser user);

	Map<String, String> getUserProperties(String boardId, final ApplicationUser user);

	Map<String, String> getAllProperties(String boardId, final ApplicationUser user);

	void initColumnConfigs(final PostData postData);

	void saveActivityColumnConfig(final String boardId, final Map<String, String> config, final String originalKey);

	void saveColumnSize(final String boardId, final ApplicationUser user, final Map<String, String> columnConfigs);

	Map<String, String> getColumnSize(final String boardId, final ApplicationUser user);

	/**
	 * Returns activity column configs as string maps, the shape that
	 * createColumnConfigFromMap(List) accepts and createMapFromActivityColumnConfig produces for
	 * one column.
	 */
	List<Map<String, String>> getActivityColumnConfigsMap(String boardId);

	List<ActivityColumnConfig> getActivityColumnConfigs(String boardId);

	ActivityColumnConfig getActivityColumnConfig(String boardId, String columnId);

	void removeActivityColumnConfig(String boardId, String columnId);

	/**
	 * Goes the opposite way to createColumnConfigFromMap(Map), from an ActivityColumnConfig to a
	 * string map.
	 */
	Map<String, String> createMapFromActivityColumnConfig(ActivityColumnConfig col);

	List<ActivityColumnConfig> createColumnConfigFromMap(List<Map<String, String>> collection);

	ActivityColumnConfig createColumnConfigFromMap(Map<String, String> map);

	/**
	 * ReportContentBuilderImpl looks up a custom field by the returned name, and on null or an
	 * unknown field name it groups every sub-task under "without type".
	 */
	String getSelectedPMTypeAttribute(String boardId, List<String> projectNames);

	void savePMTypeAttribute(String boardId, String fieldName);

	void savePMTypeConfig(String boardId, Map<String, String> config, String attributeName);

	List<Map<String, String>> getPMTypeConfig(String boardId, String keyPrefix);

	/**
	 * Takes the same keyPrefix as getPMTypeConfig, plus a list of PM type names, and returns the
	 * same list-of-maps shape.
	 */
	List<Map<String, String>> getMergedPMTypeConfigs(String boardId, List<String> pmTypes, String keyPrefix);

	Map<String, String> createMapFromPMTypeConfig(PMTypeConfig pc);

	void clearColumnConfig(String boardId);

	boolean isSameLineSubtask(String boardId, String issueSummary);

	List<ColumnData> getDynamicColumnsForBoard(String boardId,boolean visible, boolean subtaskTypePresent);

	List<String> getDynamicColumnNamesForBoard(String boardId);

	List<ColumnData> getAllColumnsForBoard(PostData postData, ApplicationUser usr);

	void saveReportConfig(String boardId, Map<String, String> jsonCol);

	Map<String, String> getReportConfig(String boardId);

	/**
	 * Column lists saved per board and user are read back through getHiddenColumnsForUser and
	 * getCustomFieldColumnsForUser with the same two keys.
	 */
	void saveHiddenColumns(final String boardId, final List<String> columns, final ApplicationUser usr);

	void saveCustomFieldColumns(final String boardId, final List<String> columns, final ApplicationUser usr);

	List<String> getHiddenColumnsForUser(final String boardId, final ApplicationUser usr);

	List<String> getCustomFieldColumnsForUser(final String boardId, final ApplicationUser usr);

	void saveProjectNamesForBoard(final String boardID, final List<String> projList);

	List<String> getProjectNamesForBoard(final String boardID);

	/**
	 * Quick filters travel as QuickFilter objects in both directions, keyed by board id and user.
	 */
	void saveQuickFilterStatus(final List<QuickFilter> filters, final String boardId, final ApplicationUser usr);

	List<QuickFilter> getQuickFilterStatus(final String boardId, final ApplicationUser usr);
}
