/*
 * Stores and reads a board's planner configuration in SAL plugin settings, where every method
 * opens the settings scoped to one board ID and keeps keys, per-user maps and index lists inside
 * that scope. Board-wide properties, activity-column configs and PM type configs are each stored
 * as separate entries, and a companion list of their keys makes them enumerable, since the methods
 * here never list settings keys directly. Per-user data (properties, column sizes, hidden columns,
 * custom-field columns, quick filters) lives under keys built from the user key plus a suffix.
 * getAllColumnsForBoard combines these stored settings with the static column list of
 * TableContentBuilderImpl to build the ordered column layout.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.greenhopper.model.rapid.StatisticsFieldConfig;
import com.atlassian.gzipfilter.org.apache.commons.lang.StringEscapeUtils;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.obsabex.jira.simplanner.pojo.ActivityColumnConfig;
import com.obsabex.jira.simplanner.pojo.Column;
import com.obsabex.jira.simplanner.pojo.ColumnData;
import com.obsabex.jira.simplanner.pojo.PMTypeConfig;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.QuickFilter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper for persistence of plugin configuration into storage
 */
public class PluginSettingsHelperImpl implements PluginSettingsHelper {
    /**
     * Placeholder written into activity-column maps for empty fields; createColumnConfigFromMap
     * turns it back into null when reading.
     */
    public static final String UNDEFINED_COLUMN_VALUE = "please define";
    /**
     * Placeholder for an empty sub-task PM type; unlike UNDEFINED_COLUMN_VALUE it is not converted
     * back to null on read, so it reaches ActivityColumnConfig as a literal value.
     */
    public static final String EMPTY_PM_TYPE = "without type";

    /**
     * Settings key under which the name of the custom field chosen as the PM type attribute is
     * stored for the board.
     */
    private static final String PM_TYPE_ATTRIBUTE = "PM_TYPE_ATTRIBUTE"; // it's the name of the saved custom field
    /**
     * Appended directly to the user key, e.g. user key "u1" gives "u1_columnsize"; the other user
     * suffixes below get an extra "_" at their call sites.
     */
    public static final String COLUMN_SIZE_CONFIG_SUFFIX = "_columnsize";
    public static final String SUBTASKTYPE_PROP_NAME = "subtasktype";
    public static final String CONFIRM_DELETE_PROP_NAME = "confirmdelete";
    public static final String CURRENCY_PROP_NAME = "currency";
    public static final String SAMPLE_COLUMNS_INITIALIZED_PROP_NAME = "samplecolumnsinitialized";
    public static final String AUTO_COLUMN_WIDTH_PROP_NAME = "autocolumnwidth";
    public static final String CURRENCY_DEFAULT = "USD";
    public static final String EPIC_AS_LABEL = "epicaslabel";
    public static final String PROJECT_NAMES_PROP_NAME_SUFFIX = "projectnames";
    public static final String HIDDEN_COLUMNS_PROP_SUFFIX = "hiddencolumns";
    public static final String CUSTOMFIELD_COLUMNS_PROP_SUFFIX = "customfieldcolumns";
    public static final String QUICK_FILTER_PROP_SUFFIX = "quickfilters";
    /**
     * Appended directly to the user key, e.g. "u1" gives "u1_properties", the single map holding
     * all of that user's properties for the board.
     */
    public static final String USER_PROPERTIES_SUFFIX = "_properties";

    /**
     * Activity-column fields. Each label is used as the key inside a stored activity-column map
     * and as the label of the matching static ColumnData. Declaration order sets the order of
     * activityColumnHeaders and the order in which the map converters visit the fields.
     */
    public enum ActivityColumnHeaders implements Column {
        NAME("Editor column name", true, false),
        PM_TYPE("Sub-task PM Type", true, false),
        PREFIX("Sub-task prefix", true, false),
        SUBTASK_TYPE("Sub-task type", true, false),
        //invisible columns
        CONFIG_SAVED("configSaved", false, true),
        PM_TYPE_JIRA_FIELD("pmTypeJiraField", false, false);

        private String name;
        private boolean visible;
        private boolean readOnly;

        ActivityColumnHeaders(String name, boolean visible, boolean readOnly) {
            this.name = name;
            this.visible = visible;
            this.readOnly = readOnly;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public boolean isReadOnly() {
            return readOnly;
        }
    }

    /**
     * PM type configuration fields; labels are the keys of stored PM type config maps and the
     * labels of the static pmTypeHeaders columns, in declaration order.
     */
    public enum PMTypeHeaders implements Column {
        PM_TYPE("PM Type", true, false),
        HOURLY_RATE("Hourly rate", true, false),
        ESTIMATION_PRECISION("Estimation precision", true, false),
        //invisible columns
        CONFIG_SAVED("configSaved", false, true);

        private String name;
        private boolean visible;
        private boolean readOnly;

        PMTypeHeaders(String name, boolean visible, boolean readOnly) {
            this.name = name;
            this.visible = visible;
            this.readOnly = readOnly;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isVisible() {
            return visible;
        }

        @Override
        public boolean isReadOnly() {
            return readOnly;
        }
    }

    /**
     * Built once in the static block below from ActivityColumnHeaders, one non-dynamic ColumnData
     * per constant in declaration order; the list is public and mutable, so changes made through
     * it are visible to all code using it.
     */
    public static List<ColumnData> activityColumnHeaders = new ArrayList<>();
    /**
     * Filled in the static block from PMTypeHeaders in the same way as activityColumnHeaders.
     */
    public static List<ColumnData> pmTypeHeaders;

    static {
        for (ActivityColumnHeaders header : ActivityColumnHeaders.values()) {
            ColumnData column = new ColumnData();
            column.setLabel(header.getName());
            column.setVisible(header.isVisible());
            column.setReadOnly(header.isReadOnly());
            column.setDynamic(false);
            activityColumnHeaders.add(column);
        }

        pmTypeHeaders = new ArrayList<>();
        for (PMTypeHeaders header : PMTypeHeaders.values()) {
            ColumnData column = new ColumnData();
            column.setLabel(header.getName());
            column.setVisible(header.isVisible());
            column.setReadOnly(header.isReadOnly());
            column.setDynamic(false);
            pmTypeHeaders.add(column);
        }
    }

    /**
     * Settings key holding the ordered list of activity-column names, each of which is itself a
     * settings key for that column's map; this list sets display order.
     */
    private static final String ACTIVITY_COLUMNS_CONFIG_KEYS = "ACTIVITY_COLUMNS_CONFIG_KEYS";
    /**
     * Settings key holding the list of PM type config keys, each of the form "<attribute>,<pm
     * type>".
     */
    private static final String PM_TYPE_CONFIG_KEYS = "PM_TYPE_CONFIG_KEYS";
    /**
     * Settings key holding the list of board property names written through saveProperty;
     * getAllProperties reads only the names in this list.
     */
    private static final String GENERAL_CONFIG_KEYS = "GENERAL_CONFIG_KEYS";
    /**
     * Despite the name, this key stores a single report config map, not a list of keys.
     */
    private static final String REPORT_CONFIG_KEYS = "REPORT_CONFIG_KEYS";
    private final PluginSettingsFactory pluginSettingsFactory;
    private final PluginIssueHelper pluginIssueHelper;

    public PluginSettingsHelperImpl(PluginSettingsFactory pluginSettingsFactory,
                                    PluginIssueHelper pluginIssueHelper) {
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.pluginIssueHelper = pluginIssueHelper;
    }

    /**
     * Save general plugin property, for board
     *
     * @param boardId   board ID
     * @param propName  property name
     * @param propValue property value
     */
    @Override
    public void saveProperty(String boardId, String propName, String propValue) {
        // Writing the string "null" acts as a delete request, so the client can clear a property
        // by sending that text; an actual null value skips this branch and is passed to put.
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        if ("null".equals(propValue)) {
            removeProperty(boardId, propName);
            return;
        }
        // The value is stored before its name is registered in the index; the index is created
        // empty on first use, and a name already present is not added twice. Example: saving
        // "currency"="EUR" twice leaves one "currency" entry in the index.
        settings.put(propName, propValue);
        if (settings.get(GENERAL_CONFIG_KEYS) == null) {
            settings.put(GENERAL_CONFIG_KEYS, new ArrayList<String>());
        }
        List<String> keys = (List<String>) settings.get(GENERAL_CONFIG_KEYS);
        if (!keys.contains(propName)) {
            keys.add(propName);
        }
        // The list is written back after being changed so the added name is persisted along with
        // the value.
        settings.put(GENERAL_CONFIG_KEYS, keys);
    }

    /**
     * Save property, for board and user
     *
     * @param boardId   board ID
     * @param propName  property name
     * @param propValue property value
     * @param user      user
     */
    @Override
    public void savePropertyForUser(String boardId, String propName, String propValue, ApplicationUser user) {
        // All of one user's properties share a single map entry, so the map is read, changed and
        // written back whole on each call; these properties are not recorded in
        // GENERAL_CONFIG_KEYS.
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        String userPropsKey = user.getKey() + USER_PROPERTIES_SUFFIX;
        Map<String, String> userProps = (Map<String, String>) settings.get(userPropsKey);
        if (userProps == null) {
            userProps = new HashMap<>();
        }
        // Same "null" string convention as saveProperty: the property is removed from the user map
        // and the reduced map is saved.
        if ("null".equals(propValue)) {
            userProps.remove(propName);
            settings.put(userPropsKey, userProps);
            return;
        }
        userProps.put(propName, propValue);
        settings.put(userPropsKey, userProps);
    }

    /**
     * Remove property
     *
     * @param boardId  board ID
     * @param propName property name
     */
    public void removeProperty(String boardId, String propName) {
        // Removes both the stored value and its name in the board property index, so
        // getAllProperties stops returning it.
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        settings.remove(propName);
        List<String> keys = (List<String>) settings.get(GENERAL_CONFIG_KEYS);
        if (keys != null) {
            for (String key : keys) {
                // The loop breaks immediately after removing from the list it is iterating;
                // continuing the for-each loop after a structural change would throw
                // ConcurrentModificationException.
                if (propName.equals(key)) {
                    keys.remove(key);
                    settings.put(GENERAL_CONFIG_KEYS, keys);
                    break;
                }
            }
        }

    }

    /**
     * Get property value by property name and board id
     *
     * @param boardId  board ID
     * @param propName property name
     * @return property value
     */
    @Override
    public String getProperty(String boardId, String propName) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        // The stored value is HTML-escaped first and then JavaScript-escaped, so it can be placed
        // inside a script string in a page; an absent property stays null through both
        // commons-lang escapes.
        return StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml((String) settings.get(propName)));
    }

    /**
     * Get all properties saved for board and specified user.
     *
     * @param boardId board Id
     * @param user    user
     * @return Map containing property name - property value pairs, empty if nothing is saved
     */
    @Override
    public Map<String, String> getUserProperties(String boardId, ApplicationUser user) {
        // Returns the stored per-user map, or a new empty map that is not saved, so callers always
        // receive a non-null map.
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        String userPropsKey = user.getKey() + USER_PROPERTIES_SUFFIX;
        Map<String, String> userProps = (Map<String, String>) settings.get(userPropsKey);
        if (userProps == null) {
            userProps = new HashMap<>();
        }
        return userProps;
    }

    /**
     * Returns all properties ('board' and 'board-user' properties).
     * If some board property is absent in repository, then it is initialized with default value
     * NOTE: board property values are escaped
     *
     * @param boardId board Id
     * @param user    user
     * @return Map with all properties
     */
    @Override
    public Map<String, String> getAllProperties(String boardId, ApplicationUser user) {
        // Only names recorded in GENERAL_CONFIG_KEYS are read, so a value put under another key is
        // not picked up here.
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        List<String> keys = (List<String>) settings.get(GENERAL_CONFIG_KEYS);
        Map<String, String> props = new HashMap<>();
        if (keys != null) {
            for (String prop : keys) {
                props.put(prop, StringEscapeUtils.escapeJavaScript(StringEscapeUtils.escapeHtml((String) settings.get(prop))));
            }
        }
        // Defaults are added only to the returned map and never written back: currency "USD", and
        // "true" for automatic column width and for showing the epic as a label.
        if (!props.containsKey(CURRENCY_PROP_NAME)) {
            props.put(CURRENCY_PROP_NAME, CURRENCY_DEFAULT);
        }
        if (!props.containsKey(AUTO_COLUMN_WIDTH_PROP_NAME)) {
            props.put(AUTO_COLUMN_WIDTH_PROP_NAME, "true");
        }
        if (!props.containsKey(EPIC_AS_LABEL)) {
            props.put(EPIC_AS_LABEL, "true");
        }
        // User properties are added last without escaping and override board values of the same
        // name; e.g. board currency "EUR" with a user map holding currency "GBP" returns "GBP".
        props.putAll(getUserProperties(boardId, user));
        return props;
    }

    @Override
    public void initColumnConfigs(PostData data) {
        // Uses whichever sub-task type the returned set yields first, or null when the projects
        // have no sub-task types.
        String subtaskType = null;
        for (String type : PluginIssueHelperImpl.getSubtaskTypesForProjects(data.getProjectNames())) {
            subtaskType = type;
            break;
        }

        // One config object is reused for the three sample columns; each save call converts it to
        // a fresh map first, so changing the fields between calls does not alter what was already
        // stored.
        ActivityColumnConfig config = new ActivityColumnConfig();
        config.setBoardId(data.getBoardId());
        config.setPmTypeJiraField("Work Type");
        config.setSubtaskType(subtaskType);
        config.setProjectNames(data.getProjectNames());

        config.setColumnName("Backend");
        config.setSubtaskPmType("backend");
        config.setSubtaskPrefix("BD");
        // Each sample column is stored under its column name, so calling this again for a board
        // with the same names overwrites these three entries and does not add extra index entries.
        saveActivityColumnConfig(config.getBoardId(), createMapFromActivityColumnConfig(config),
                config.getOriginalColumnName());

        config.setColumnName("Frontend");
        config.setSubtaskPmType("frontend");
        config.setSubtaskPrefix("FD");
        saveActivityColumnConfig(config.getBoardId(), createMapFromActivityColumnConfig(config),
                config.getOriginalColumnName());

        config.setColumnName("QA");
        config.setSubtaskPmType("qa");
        config.setSubtaskPrefix("QA");
        saveActivityColumnConfig(config.getBoardId(), createMapFromActivityColumnConfig(config),
                config.getOriginalColumnName());
    }

    @Override
    public void saveActivityColumnConfig(String boardId, Map<String, String> config, String originalKey) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        // The column name is the settings key for this column's map, so two columns cannot share a
        // name on one board.
        String key = config.get(ActivityColumnHeaders.NAME.getName());
        // Marks the caller's map as saved; the caller's map is changed here as well as stored.
        config.put(ActivityColumnHeaders.CONFIG_SAVED.getName(), "1");
        settings.put(key, config);
        if (settings.get(ACTIVITY_COLUMNS_CONFIG_KEYS) == null) {
            settings.put(ACTIVITY_COLUMNS_CONFIG_KEYS, new ArrayList<String>());
        }
        List<String> keys = (List<String>) settings.get(ACTIVITY_COLUMNS_CONFIG_KEYS);
        // When the new name is already indexed, the index stays as it is. For a new name with a
        // different originalKey this is a rename: the new name takes the old one's place in the
        // index and the old map entry is deleted. Example: index [Backend, Frontend], saving "UI"
        // with originalKey "Frontend" gives [Backend, UI] and removes the "Frontend" entry.
        // Otherwise the name is appended at the end.
        if (!keys.contains(key)) {
            if (originalKey != null && !key.equals(originalKey)) {
                keys = replaceKeyWithOriginal(key, originalKey, keys);
                settings.remove(originalKey);
            } else {
                keys.add(key);
            }
        }
        settings.put(ACTIVITY_COLUMNS_CONFIG_KEYS, keys);
    }

    @Override
    public void saveColumnSize(String boardId, ApplicationUser user, Map<String, String> columnConfigs) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        // Column widths are kept per user and board in one map, e.g. "u1_columnsize".
        String key = user.getKey() + COLUMN_SIZE_CONFIG_SUFFIX;
        Map<String, String> columns = (Map<String, String>) settings.get(key);
        // New sizes are merged into any stored ones, so columns missing from columnConfigs keep
        // their earlier widths; on the first save the caller's map itself is stored.
        if (columns == null) {
            columns = columnConfigs;
        } else {
            columns.putAll(columnConfigs);
        }
        settings.remove(key);
        settings.put(key, columns);
    }

    @Override
    public Map<String, String> getColumnSize(String boardId, ApplicationUser user) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        String key = user.getKey() + COLUMN_SIZE_CONFIG_SUFFIX;
        // Returns null when the user has never saved column sizes for this board.
        return (Map<String, String>) settings.get(key);
    }

    /**
     * Builds a new list in the same order, putting newKey wherever originalKey appears; if
     * originalKey is not in the list, the result equals the input and newKey is not added.
     */
    private List<String> replaceKeyWithOriginal(String newKey, String originalKey, List<String> keys) {
        List<String> result = new ArrayList<>();
        for (String key : keys) {
            if (key.equals(originalKey)) {
                result.add(newKey);
                continue;
            }
            result.add(key);
        }

        return result;
    }

    @Override
    public List<Map<String, String>> getActivityColumnConfigsMap(String boardId) {
        // Returns the stored maps in index order; an index name with no stored map adds a null
        // element.
        List<Map<String, String>> configs = new ArrayList<>();
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        List<String> keys = (List<String>) settings.get(ACTIVITY_COLUMNS_CONFIG_KEYS);
        if (keys != null) {
            for (String key : keys) {
                configs.add((Map<String, String>) settings.get(key));
            }
        }
        return configs;
    }

    @Override
    public List<ActivityColumnConfig> getActivityColumnConfigs(String boardId) {
        // Configs whose rebuilt object reports isValid() false are dropped here.
        return createColumnConfigFromMap(getActivityColumnConfigsMap(boardId));
    }

    @Override
    public ActivityColumnConfig getActivityColumnConfig(String boardId, String columnName) {
        // Reads and rebuilds all column configs on every call, then returns the first valid one
        // whose name matches exactly, or null.
        for (ActivityColumnConfig config : createColumnConfigFromMap(getActivityColumnConfigsMap(boardId))) {
            if (config.getColumnName().equals(columnName) && config.isValid()) {
                return config;
            }
        }

        return null;
    }

    @Override
    public void removeActivityColumnConfig(String boardId, String key) {
        // Deletes the column's map and its name in the index; the list is written back even when
        // it is null.
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        settings.remove(key);
        List<String> keys = (List<String>) settings.get(ACTIVITY_COLUMNS_CONFIG_KEYS);
        if (keys != null) {
            keys.remove(key);
        }
        settings.put(ACTIVITY_COLUMNS_CONFIG_KEYS, keys);
    }

    @Override
    public Map<String, String> createMapFromActivityColumnConfig(ActivityColumnConfig config) {
        Map<String, String> configMap = new HashMap<>();
        for (ActivityColumnHeaders header : ActivityColumnHeaders.values()) {
            switch (header) {
                case NAME:
                    configMap.put(header.getName(),
                            (config.getColumnName() != null && !config.getColumnName().isEmpty()) ?
                                    config.getColumnName() : UNDEFINED_COLUMN_VALUE);
                    break;
                case PM_TYPE:
                    configMap.put(header.getName(),
                            (config.getSubtaskPmType() != null && !config.getSubtaskPmType().isEmpty()) ?
                                    config.getSubtaskPmType() : EMPTY_PM_TYPE);
                    break;
                case SUBTASK_TYPE:
                    // When no sub-task type is given, the default is the first type in a copy of
                    // the projects' set, or the placeholder if the projects have none.
                    List<String> subtaskTypes = new ArrayList<>(PluginIssueHelperImpl.getSubtaskTypesForProjects(config.getProjectNames()));
                    String defaultSubtaskType = !subtaskTypes.isEmpty() ? subtaskTypes.get(0) : UNDEFINED_COLUMN_VALUE;
                    configMap.put(header.getName(),
                            (config.getSubtaskType() != null && !config.getSubtaskType().isEmpty()) ?
                                    config.getSubtaskType() : defaultSubtaskType);
                    break;
                case PREFIX:
                    configMap.put(header.getName(),
                            (config.getSubtaskPrefix() != null && !config.getSubtaskPrefix().isEmpty()) ?
                                    config.getSubtaskPrefix() : UNDEFINED_COLUMN_VALUE);
                    break;
                case PM_TYPE_JIRA_FIELD:
                    configMap.put(header.getName(),
                            (config.getPmTypeJiraField() != null && !config.getPmTypeJiraField().isEmpty()) ?
                                    config.getPmTypeJiraField() : UNDEFINED_COLUMN_VALUE);
                    break;
                // CONFIG_SAVED has no case and falls through here; saveActivityColumnConfig adds
                // that entry when storing.
                default:
                    break;
            }
        }
        // Validity is stored as the text "true" or "false" under "valid", which is outside the
        // header keys and is not read back by createColumnConfigFromMap.
        configMap.put("valid", config.isValid() + "");
        return configMap;
    }

    @Override
    public List<ActivityColumnConfig> createColumnConfigFromMap(List<Map<String, String>> configMap) {
        List<ActivityColumnConfig> configs = new ArrayList<>();
        for (Map<String, String> map : configMap) {
            ActivityColumnConfig config = createColumnConfigFromMap(map);
            if (config.isValid()) {
                configs.add(config);
            }
        }
        return configs;
    }

    @Override
    public ActivityColumnConfig createColumnConfigFromMap(Map<String, String> configMap) {
        ActivityColumnConfig config = new ActivityColumnConfig();
        for (ActivityColumnHeaders header : ActivityColumnHeaders.values()) {
            String value = configMap.get(header.getName());
            value = UNDEFINED_COLUMN_VALUE.equals(value) ? null : value;
            switch (header) {
                case NAME:
                    config.setColumnName(value);
                    break;
                case PM_TYPE:
                    config.setSubtaskPmType(value);
                    break;
                case SUBTASK_TYPE:
                    config.setSubtaskType(value);
                    break;
                case PREFIX:
                    config.setSubtaskPrefix(value);
                    break;
                case PM_TYPE_JIRA_FIELD:
                    config.setPmTypeJiraField(value);
                    break;
                default:
                    break;
            }
        }
        return config;
    }

    @Override
    public String getSelectedPMTypeAttribute(String boardId, List<String> projects) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        // The stored attribute is returned only if it is still one of the list-type custom fields
        // available for the given projects.
        if (settings.get(PM_TYPE_ATTRIBUTE) == null) {
            return null;
        }
        String selectedPmTypeAttribute = (String) settings.get(PM_TYPE_ATTRIBUTE);

        List<String> fields = PluginComponentManager.getPluginCustomFieldService().getListTypeCustomFieldsForProjects(boardId, projects);
        // A stored attribute that no longer appears among the available fields is cleared in
        // settings as well as returned as null, so later calls also return null without checking
        // the fields again.
        if (!fields.contains(selectedPmTypeAttribute)) {
            settings.put(PM_TYPE_ATTRIBUTE, null);
            selectedPmTypeAttribute = null;
        }
        return selectedPmTypeAttribute;
    }

    @Override
    public void savePMTypeAttribute(String boardId, String attribute) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        // The old value is removed before the new one is put.
        settings.remove(PM_TYPE_ATTRIBUTE);
        settings.put(PM_TYPE_ATTRIBUTE, attribute);
    }

    @Override
    public void savePMTypeConfig(String boardId, Map<String, String> config, String attributeName) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        // Key combines the attribute and the PM type with a comma, e.g. attribute "Work Type" and
        // type "backend" give "Work Type,backend"; saving the same pair again overwrites the
        // config without adding a second index entry.
        String key = attributeName + "," + config.get(PMTypeHeaders.PM_TYPE.getName());
        // The literal "configSaved" equals PMTypeHeaders.CONFIG_SAVED's label and marks configs
        // saved by the user, unlike the placeholders from createMockConfig.
        config.put("configSaved", "1");
        settings.put(key, config);
        if (settings.get(PM_TYPE_CONFIG_KEYS) == null) {
            settings.put(PM_TYPE_CONFIG_KEYS, new ArrayList<String>());
        }
        List<String> keys = (List<String>) settings.get(PM_TYPE_CONFIG_KEYS);
        if (!keys.contains(key)) {
            keys.add(key);
        }
        settings.put(PM_TYPE_CONFIG_KEYS, keys);
    }

    @Override
    public List<Map<String, String>> getPMTypeConfig(String boardId, String keyPrefix) {
        List<Map<String, String>> configs = new ArrayList<>();
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        List<String> keys = (List<String>) settings.get(PM_TYPE_CONFIG_KEYS);
        if (keys != null) {
            for (String key : keys) {
                // Selection is a plain startsWith test on the whole stored key, so matching
                // depends only on the key text starting with keyPrefix.
                if (key.startsWith(keyPrefix)) {
                    configs.add((Map<String, String>) settings.get(key));
                }
            }
        }
        return configs;
    }

    /**
     * A PM type named OTHER gets one placeholder only.
     *
     * @param boardId   board ID
     * @param pmTypes   PM Types
     * @param keyPrefix config key prefix
     * @return merged list of configs (PM Types list and managed list in Simplanner)
     */
    @Override
    public List<Map<String, String>> getMergedPMTypeConfigs(String boardId, List<String> pmTypes, String keyPrefix) {
        // Returns saved configs first, then one placeholder for each given PM type that has no
        // saved config under "<keyPrefix>,<type>".
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        List<Map<String, String>> configs = getPMTypeConfig(boardId, keyPrefix);
        List<String> keys = (List<String>) settings.get(PM_TYPE_CONFIG_KEYS);
        for (String pmType : pmTypes) {
            String key = createPmTypeConfigKey(keyPrefix, pmType);
            if (keys == null || !keys.contains(key)) {
                configs.add(createMockConfig(pmType));
            }
        }
        // An OTHER entry is added as a placeholder only when OTHER is neither in pmTypes nor
        // already saved. Example: types [backend, qa] with only "backend" saved gives the saved
        // backend config, then placeholders for qa and OTHER.
        if (!pmTypes.contains("OTHER") && (keys == null || !keys.contains(createPmTypeConfigKey(keyPrefix, "OTHER")))) {
            configs.add(createMockConfig("OTHER"));
        }

        return configs;
    }

    /**
     * Placeholder config with rate and precision "0" and no "configSaved" entry, so the result
     * shows whether a config was actually stored.
     */
    private Map<String, String> createMockConfig(String pmType) {
        Map<String, String> mockConfig = new HashMap<>();
        mockConfig.put(PMTypeHeaders.PM_TYPE.getName(), pmType);
        mockConfig.put(PMTypeHeaders.HOURLY_RATE.getName(), "0");
        mockConfig.put(PMTypeHeaders.ESTIMATION_PRECISION.getName(), "0");
        return mockConfig;
    }

    /**
     * Joins with a comma, giving the same key layout as savePMTypeConfig.
     */
    private String createPmTypeConfigKey(String prefix, String suffix) {
        return prefix + "," + suffix;
    }

    @Override
    public Map<String, String> createMapFromPMTypeConfig(PMTypeConfig config) {
        Map<String, String> configMap = new HashMap<>();
        for (PMTypeHeaders header : PMTypeHeaders.values()) {
            switch (header) {
                case PM_TYPE:
                    // The PM type name is copied as is, even when null or empty; only rate and
                    // precision fall back to "0".
                    configMap.put(header.getName(), config.getPmTypeName());
                    break;
                case HOURLY_RATE:
                    configMap.put(header.getName(),
                            (config.getHourlyRate() != null && !config.getHourlyRate().isEmpty()) ?
                                    config.getHourlyRate() : "0");
                    break;
                case ESTIMATION_PRECISION:
                    configMap.put(header.getName(),
                            (config.getEstimationPrecision() != null && !config.getEstimationPrecision().isEmpty()) ?
                                    config.getEstimationPrecision() : "0");
                    break;
                // CONFIG_SAVED falls through here; savePMTypeConfig adds the marker when storing.
                default:
                    break;
            }
        }

        return configMap;
    }

    @Override
    public void clearColumnConfig(String boardId) {
        // Deletes every activity-column and PM type entry named in the two index lists, then the
        // lists themselves; board properties, the selected PM type attribute and per-user data are
        // left untouched.
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        List<String> keys = (List<String>) settings.get(ACTIVITY_COLUMNS_CONFIG_KEYS);
        if (keys != null) {
            for (String key : keys) {
                settings.remove(key);
            }
        }
        settings.remove(ACTIVITY_COLUMNS_CONFIG_KEYS);

        keys = (List<String>) settings.get(PM_TYPE_CONFIG_KEYS);
        if (keys != null) {
            for (String key : keys) {
                settings.remove(key);
            }
        }
        settings.remove(PM_TYPE_CONFIG_KEYS);
    }

    @Override
    public boolean isSameLineSubtask(String boardId, String issueSummary) {
        // A summary counts as a same-line sub-task if it starts with any configured column's
        // prefix followed by " - ", e.g. prefix "BD" matches "BD - Fix login". Each column config
        // is read again from settings for each name.
        for (String column : getDynamicColumnNamesForBoard(boardId)) {
            ActivityColumnConfig config = getActivityColumnConfig(boardId, column);
            // The summary is checked for null inside the loop, so a null summary returns false
            // after checking every column.
            if (issueSummary != null && config != null &&
                    issueSummary.startsWith(config.getSubtaskPrefix() + " - ")) {
                return true;
            }
        }
        return false;
    }

    @Override
    public List<ColumnData> getDynamicColumnsForBoard(String boardId, boolean visible, boolean subtaskTypePresent) {
        List<ColumnData> columns = new ArrayList<>();
        // One editable, resizable dynamic column per valid activity config, in index order.
        for (ActivityColumnConfig config : getActivityColumnConfigs(boardId)) {
            ColumnData column = new ColumnData();
            column.setLabel(config.getColumnName());
            column.setDynamic(true);
            column.setInDynamicMap(true);
            // Columns are shown only when the projects have sub-task types and the caller asks for
            // them to be visible; visibility is locked either way.
            if (subtaskTypePresent) {
                column.setVisible(visible);
            } else {
                column.setVisible(false);
            }
            column.setVisibilityLocked(true);
            column.setReadOnly(false);
            column.setResizable(true);
            columns.add(column);
        }
        return columns;
    }

    @Override
    public List<String> getDynamicColumnNamesForBoard(String boardId) {
        List<String> columns = new ArrayList<>();
        for (ActivityColumnConfig config : getActivityColumnConfigs(boardId)) {
            columns.add(config.getColumnName());
        }
        return columns;
    }

    @Override
    public List<ColumnData> getAllColumnsForBoard(PostData data, ApplicationUser user) {
        List<ColumnData> columns = new ArrayList<>();
        List<ColumnData> columnsOnEnd = new ArrayList<>();

        Map<String, String> props = getAllProperties(data.getBoardId(), user);
        // Parses the escaped property value; it defaults to "true" in getAllProperties, so the
        // epic column is hidden unless the board stores a different value.
        Boolean epicAsLabel = Boolean.valueOf(props.get(EPIC_AS_LABEL));

        List<String> columnsToHide = getHiddenColumnsForUser(data.getBoardId(), user);
        if (columnsToHide == null) {
            columnsToHide = new ArrayList<>();
        }

        Set<String> subtaskTypes = PluginIssueHelperImpl.getSubtaskTypesForProjects(data.getProjectNames());
        for (ColumnData column : TableContentBuilderImpl.columns) {
            // Each static column is copied so these changes do not alter the shared
            // TableContentBuilderImpl.columns entries.
            ColumnData copy = column.copy();
            if (columnsToHide.contains(column.getLabel())) {
                copy.setVisible(false);
            }
            // Without any sub-task types the sub-task and sub-task estimation columns are hidden
            // and locked, so the user cannot turn them back on.
            if (subtaskTypes.isEmpty() &&
                    (column.getLabel().equals(TableContentBuilderImpl.PlangleColumn.SUBTASK.getName()) ||
                            column.getLabel().equals(TableContentBuilderImpl.PlangleColumn.SUBTASK_ESTIMATION.getName()))) {
                copy.setVisible(false);
                copy.setVisibilityLocked(true);
            }
            // With a single project the project name column is hidden and added at once, skipping
            // the later rules for this column.
            if (column.getLabel().equals(TableContentBuilderImpl.PlangleColumn.PROJECT_NAME.getName()) && data.getProjectNames().size() == 1) {
                copy.setVisible(false);
                columns.add(copy);
                continue;
            }
            // Kanban boards hide and lock the spent and remaining columns; they are added right
            // here, so the story-sum ones are not moved to the end.
            if (data.isKanbanBoard() &&
                    (copy.getLabel().equals(TableContentBuilderImpl.PlangleColumn.STORY_SUM_SPENT.getName()) ||
                            copy.getLabel().equals(TableContentBuilderImpl.PlangleColumn.STORY_SUM_REMAINING.getName()) ||
                            copy.getLabel().equals(TableContentBuilderImpl.PlangleColumn.STORY_SPENT.getName()) ||
                            copy.getLabel().equals(TableContentBuilderImpl.PlangleColumn.STORY_REMAINING.getName()) ||
                            copy.getLabel().equals(TableContentBuilderImpl.PlangleColumn.SUBTASK_SPENT.getName()) ||
                            copy.getLabel().equals(TableContentBuilderImpl.PlangleColumn.SUBTASK_REMAINING.getName()))) {
                copy.setVisible(false);
                copy.setVisibilityLocked(true);
                columns.add(copy);
                continue;
            }
            // Cost and story sum columns are held back and appended after every other column,
            // including the dynamic and custom-field ones.
            if (copy.getLabel().equals(TableContentBuilderImpl.PlangleColumn.COST.getName())
                    || copy.getLabel().equals(TableContentBuilderImpl.PlangleColumn.STORY_SUM_SPENT.getName())
                    || copy.getLabel().equals(TableContentBuilderImpl.PlangleColumn.STORY_SUM_REMAINING.getName())) {
                columnsOnEnd.add(copy);
            } else if (copy.getLabel().equals(TableContentBuilderImpl.PlangleColumn.DESCRIPTION.getName())) {
                columns.add(copy);

                // On non-Kanban boards a story estimation column named after the board's
                // estimation strategy is inserted right after the description column; its
                // visibility follows the "storyEstimation" entry in the user's hidden list.
                if (!data.isKanbanBoard()) {
                    ColumnData c = new ColumnData();
                    c.setLabel(data.getEstimationStrategyName());
                    c.setDynamic(false);
                    c.setInDynamicMap(true);
                    c.setReadOnly(false);
                    c.setVisible(!columnsToHide.contains("storyEstimation"));
                    c.setVisibilityLocked(false);
                    c.setResizable(true);
                    // The read-only flag set above is overwritten here: the column is editable
                    // only when the board's estimation statistic is field based.
                    if (!StatisticsFieldConfig.Type.lookup(data.getEstimationConfigTypeId()).isFieldBased()) {
                        c.setReadOnly(true);
                    } else {
                        c.setReadOnly(false);
                    }
                    columns.add(c);
                }
            } else if (copy.getLabel().equals(TableContentBuilderImpl.PlangleColumn.EPIC.getName()) && epicAsLabel) {
                copy.setVisible(false);
                columns.add(copy);
            } else {
                columns.add(copy);
            }
        }

        // The "quickSubtasks" entry in the user's hidden list controls the visibility of all
        // activity columns at once.
        columns.addAll(getDynamicColumnsForBoard(data.getBoardId(), !columnsToHide.contains("quickSubtasks"), !subtaskTypes.isEmpty()));
        List<String> customFieldColumns = getCustomFieldColumnsForUser(data.getBoardId(), user);

        String selectedPmType = getSelectedPMTypeAttribute(data.getBoardId(), data.getProjectNames());
        CustomField pmTypeCf = null;
        if (selectedPmType != null) {
            pmTypeCf = ComponentAccessor.getCustomFieldManager().getCustomFieldObjectByName(selectedPmType);
        }

        // Each saved custom field is added as an editable column if the field still exists and is
        // not the PM type field; any other saved field is removed from the user's saved list.
        if (customFieldColumns != null) {
            for (String customFieldId : customFieldColumns) {
                if (PluginComponentManager.getPluginCustomFieldService().isCustomFieldExist(customFieldId) &&
                        (pmTypeCf == null || !customFieldId.equals(pmTypeCf.getId()))) {
                    // The board's estimation field is skipped but kept in the saved list, since
                    // the estimation column already shows it.
                    if (customFieldId.equals(data.getEstimationConfigFieldId())) {
                        continue; // we already have a story estimation column
                    }
                    ColumnData column = new ColumnData();
                    column.setDynamic(false);
                    column.setInDynamicMap(false);
                    column.setReadOnly(false);
                    column.setResizable(true);
                    column.setVisibilityLocked(false);
                    column.setVisible(true);
                    column.setCustomFieldId(customFieldId);
                    column.setSupportedIssueTypes(pluginIssueHelper.getIssueTypesForCustomField(customFieldId));
                    columns.add(column);
                } else {
                    deleteSavedCustomField(data.getBoardId(), user, customFieldId);
                }
            }
        }

        columns.addAll(columnsOnEnd);
        return columns;
    }

    @Override
    public void saveReportConfig(String boardId, Map<String, String> config) {
        // The whole report config map is replaced on each save.
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        settings.put(REPORT_CONFIG_KEYS, config);
    }

    @Override
    public Map<String, String> getReportConfig(String boardId) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        // Returns null when no report config has been saved.
        return (Map<String, String>) settings.get(REPORT_CONFIG_KEYS);
    }

    @Override
    public void saveHiddenColumns(String boardId, List<String> columns, ApplicationUser user) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        // Key is the user key, "_" and the suffix, e.g. "u1_hiddencolumns"; the stored list holds
        // column labels and the names "storyEstimation" and "quickSubtasks".
        String key = user.getKey() + "_" + HIDDEN_COLUMNS_PROP_SUFFIX;
        settings.remove(key);
        settings.put(key, columns);
    }

    @Override
    public void saveCustomFieldColumns(String boardId, List<String> columns, ApplicationUser user) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        // Stores the user's chosen custom-field IDs, e.g. under "u1_customfieldcolumns", replacing
        // any earlier list.
        String key = user.getKey() + "_" + CUSTOMFIELD_COLUMNS_PROP_SUFFIX;
        settings.remove(key);
        settings.put(key, columns);
    }

    @Override
    public List<String> getHiddenColumnsForUser(String boardId, ApplicationUser user) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        String key = user.getKey() + "_" + HIDDEN_COLUMNS_PROP_SUFFIX;
        // Returns null when the user has never saved hidden columns; getAllColumnsForBoard turns
        // that into an empty list.
        return (List<String>) settings.get(key);
    }

    @Override
    public List<String> getCustomFieldColumnsForUser(String boardId, ApplicationUser user) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        String key = user.getKey() + "_" + CUSTOMFIELD_COLUMNS_PROP_SUFFIX;
        // Returns null when nothing has been saved; getAllColumnsForBoard then adds no
        // custom-field columns.
        return (List<String>) settings.get(key);
    }

    public void deleteSavedCustomField(String boardId, ApplicationUser user, String customFieldId) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        String key = user.getKey() + "_" + CUSTOMFIELD_COLUMNS_PROP_SUFFIX;
        List<String> fields = (List<String>) settings.get(key);
        if (fields != null) {
            // Only the first matching ID is removed; the list is written back even when it is
            // null.
            Iterator<String> it = fields.iterator();
            while (it.hasNext()) {
                if (it.next().equals(customFieldId)) {
                    it.remove();
                    break;
                }
            }
        }
        settings.put(key, fields);
    }

    @Override
    public void saveProjectNamesForBoard(String boardId, List<String> projectNames) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        // The key includes the board ID inside the board's own settings, e.g. "12_projectnames".
        String key = boardId + "_" + PROJECT_NAMES_PROP_NAME_SUFFIX;
        List<String> stored = (List<String>) settings.get(key);
        // A differing stored list is removed before the new one is put; an equal list is simply
        // put again.
        if (stored != null && !stored.equals(projectNames)) {
            settings.remove(key);
        }
        settings.put(key, projectNames);
    }

    @Override
    public List<String> getProjectNamesForBoard(String boardId) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        String key = boardId + "_" + PROJECT_NAMES_PROP_NAME_SUFFIX;
        return (List<String>) settings.get(key);
    }

    @Override
    public void saveQuickFilterStatus(List<QuickFilter> filters, String boardId, ApplicationUser user) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        // Quick filter state is per user, e.g. "u1_quickfilters", replaced as a whole on each
        // save.
        String key = user.getKey() + "_" + QUICK_FILTER_PROP_SUFFIX;
        settings.remove(key);
        settings.put(key, createMapFromQuickFilters(filters));
    }

    @Override
    public List<QuickFilter> getQuickFilterStatus(String boardId, ApplicationUser user) {
        PluginSettings settings = pluginSettingsFactory.createSettingsForKey(boardId);
        String key = user.getKey() + "_" + QUICK_FILTER_PROP_SUFFIX;
        // A missing entry gives an empty list, since createQuickFilterFromMap accepts null.
        return createQuickFilterFromMap((Map<String, String>) settings.get(key));
    }

    /**
     * Maps each filter's id, as text, to its value; a null filter list gives an empty map, and for
     * duplicate ids the last value wins.
     */
    private Map<String, String> createMapFromQuickFilters(List<QuickFilter> filters) {
        Map<String, String> map = new HashMap<>();
        if (filters != null) {
            for (QuickFilter filter : filters) {
                map.put(filter.getId().toString(), filter.getValue());
            }
        }
        return map;
    }

    /**
     * Rebuilds filters from the stored id-to-value map; list order follows the map's key
     * iteration, not the order given to saveQuickFilterStatus.
     */
    private List<QuickFilter> createQuickFilterFromMap(Map<String, String> map) {
        List<QuickFilter> filters = new ArrayList<QuickFilter>();
        if (map == null) {
            return filters;
        }
        for (String key : map.keySet()) {
            QuickFilter filter = new QuickFilter();
            // Keys come from createMapFromQuickFilters as Long text; a non-numeric key makes
            // Long.valueOf throw NumberFormatException.
            filter.setId(Long.valueOf(key));
            filter.setValue(map.get(key));
            filters.add(filter);
        }
        return filters;
    }
}
