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
 * Reads and writes plugin settings for boards and users. Plain values are addressed by key2 plus
 * key3, and the ApplicationUser overloads take the user in addition.
 */
public interface PluginSettingsHelper {
	void saveProperty(String key2, String key3, String value);

	String getProperty(String key2, String key3);

	/**
	 * Per-user counterpart of saveProperty, taking the same key2 and key3 plus the user.
	 */
	void savePropertyForUser(String key2, String key3, String value, ApplicationUser user);

	Map<String, String> getUserProperties(String key2, final ApplicationUser user);

	Map<String, String> getAllProperties(String key2, final ApplicationUser user);

	void initColumnConfigs(final PostData postData);

	void saveActivityColumnConfig(final String boardId, final Map<String, String> jsonCol, final String boardAdminId);

	void saveColumnSize(final String name, final ApplicationUser user, final Map<String, String> colSizes);

	Map<String, String> getColumnSize(final String name, final ApplicationUser user);

	List<Map<String, String>> getActivityColumnConfigsMap(String boardId);

	List<ActivityColumnConfig> getActivityColumnConfigs(String boardId);

	ActivityColumnConfig getActivityColumnConfig(String boardId, String columnId);

	void removeActivityColumnConfig(String boardId, String columnId);

	/**
	 * Converts between ActivityColumnConfig objects and their string-map form, as named; the list
	 * overload takes a collection of such maps.
	 */
	Map<String, String> createMapFromActivityColumnConfig(ActivityColumnConfig col);

	List<ActivityColumnConfig> createColumnConfigFromMap(List<Map<String, String>> collection);

	ActivityColumnConfig createColumnConfigFromMap(Map<String, String> map);

	/**
	 * ReportContentBuilderImpl treats the result as a custom field name, and a null result means
	 * no grouping field is applied.
	 */
	String getSelectedPMTypeAttribute(String boardId, List<String> projectNames);

	void savePMTypeAttribute(String key2, String fieldName);

	/**
	 * JSON_PMTYPE_CONFIG is an ordinary parameter despite its constant-style name.
	 */
	void savePMTypeConfig(String key2, Map<String, String> jsonCol, String JSON_PMTYPE_CONFIG);

	List<Map<String, String>> getPMTypeConfig(String id, String name);

	List<Map<String, String>> getMergedPMTypeConfigs(String userId, List<String> projectNames, String fieldName);

	Map<String, String> createMapFromPMTypeConfig(PMTypeConfig pc);

	void clearColumnConfig(String boardId);

	boolean isSameLineSubtask(String boardId, String issueTypeId);

	List<ColumnData> getDynamicColumnsForBoard(String boardId,boolean hiddenVisible, boolean customFieldsVisible);

	List<String> getDynamicColumnNamesForBoard(String boardId);

	List<ColumnData> getAllColumnsForBoard(PostData postData, ApplicationUser usr);

	void saveReportConfig(String boardId, Map<String, String> jsonCol);

	Map<String, String> getReportConfig(String boardId);

	/**
	 * Hidden and custom-field column lists are saved per board and per user, alongside the
	 * per-user getters below.
	 */
	void saveHiddenColumns(final String boardId, final List<String> columns, final ApplicationUser usr);

	void saveCustomFieldColumns(final String boardId, final List<String> columns, final ApplicationUser usr);

	List<String> getHiddenColumnsForUser(final String boardId, final ApplicationUser usr);

	List<String> getCustomFieldColumnsForUser(final String boardId, final ApplicationUser usr);

	void saveProjectNamesForBoard(final String boardID, final List<String> projList);

	List<String> getProjectNamesForBoard(final String boardID);

	/**
	 * Quick filter status is saved and read per board and user.
	 */
	void saveQuickFilterStatus(final List<QuickFilter> filters, final String boardId, final ApplicationUser usr);

	List<QuickFilter> getQuickFilterStatus(final String boardId, final ApplicationUser usr);
}
