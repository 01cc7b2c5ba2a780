/*
 * Creates, reads and writes Jira custom fields for the planner. It builds a select field named
 * "Work Type" with five fixed options and lists select fields and their options. It reports which
 * fields a board can show, copies row values onto issues, and stores the ids of certain agile
 * field types in plugin settings. The two static lists are filled once when the class loads and
 * are only read after that. Looking up a field's values can also rewrite board settings. So the
 * listing methods, which call that lookup for each select field, change settings too.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.context.GlobalIssueContext;
import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfig;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.obsabex.jira.simplanner.pojo.ActivityColumnConfig;
import com.obsabex.jira.simplanner.pojo.CustomFieldInfo;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PluginCustomFieldServiceImpl implements PluginCustomFieldService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PluginCustomFieldServiceImpl.class);

    public static final String WORK_TYPE_CF_NAME = "Work Type";
    public static final String WORK_TYPE_CF_DESCRIPTION = "Custom Field for Plangle Work Type";

    /**
     * Option values for the created field, in the order they receive sequence numbers. On an empty
     * config they get 1 to 5.
     */
    private static final List<String> WORK_TYPE_VALUES = new ArrayList<String>();

    /**
     * Full type keys that getSupportedCustomFieldsForProjects accepts. parseType reduces each one
     * to the text after its colon, such as "select" or "float".
     */
    private static final List<String> SUPPORTED_CUSTOMFIELD_TYPES = new ArrayList<String>();

    private final CustomFieldManager customFieldManager;

    private final PluginIssueHelper pluginIssueHelper;

    private final PluginSettingsFactory pluginSettingsFactory;

    public PluginCustomFieldServiceImpl(final CustomFieldManager customFieldManager,
            final PluginIssueHelper pluginIssueHelper, final PluginSettingsFactory pluginSettingsFactory) {
        this.customFieldManager = customFieldManager;
        this.pluginIssueHelper = pluginIssueHelper;
        this.pluginSettingsFactory = pluginSettingsFactory;
    }

    static {
        WORK_TYPE_VALUES.add("backend");
        WORK_TYPE_VALUES.add("frontend");
        WORK_TYPE_VALUES.add("qa");
        WORK_TYPE_VALUES.add("design");
        WORK_TYPE_VALUES.add("sitebuild");

        SUPPORTED_CUSTOMFIELD_TYPES.add("com.atlassian.jira.plugin.system.customfieldtypes:select");
        SUPPORTED_CUSTOMFIELD_TYPES.add("com.atlassian.jira.plugin.system.customfieldtypes:float");
        SUPPORTED_CUSTOMFIELD_TYPES.add("com.atlassian.jira.plugin.system.customfieldtypes:multiselect");
        SUPPORTED_CUSTOMFIELD_TYPES.add("com.atlassian.jira.plugin.system.customfieldtypes:textfield");
    }

    @Override
    public CustomField createWorkTypeCustomField() {
        // The field is always created with the single-select type, so its options can be looked up
        // by name later.
        final CustomFieldType cfType = customFieldManager
                .getCustomFieldType("com.atlassian.jira.plugin.system.customfieldtypes:select");
        // -Searcher
        CustomFieldSearcher searcher = null;

        final List<CustomFieldSearcher> searchers = customFieldManager.getCustomFieldSearchers(cfType);
        if (searchers != null && !searchers.isEmpty()) {
            // Takes the first searcher offered for the type. If there is none, null is passed on
            // and the field is created without a searcher.
            searcher = searchers.get(0);
        }

        // The generic values of the subtask types become the issue types the new field is
        // restricted to. Its context is the global one.
        final List<GenericValue> types = new ArrayList<GenericValue>();
        for (final IssueType type : PluginComponentManager.getIssueHelper().getSubtaskTypes()) {
            types.add(type.getGenericValue());
        }

        final List<JiraContextNode> context = new ArrayList<JiraContextNode>();
        context.add(GlobalIssueContext.getInstance());

        CustomField customField = null;
        try {
            customField = customFieldManager.createCustomField(WORK_TYPE_CF_NAME, WORK_TYPE_CF_DESCRIPTION, cfType,
                    searcher, context, types);
        } catch (GenericEntityException e) {
            // If creation fails, the cause is logged, null is returned and no options are added.
            LOGGER.error("Could not create the " + WORK_TYPE_CF_NAME + " custom field", e);
            return null;
        }

        // Options can only be added once the field and its configuration scheme exist, so this
        // runs after creation.
        this.addOptionsToCustomField(customField, WORK_TYPE_VALUES);

        return customField;
    }

    /**
     * Writes options into the first configuration of the field's first scheme and returns them in
     * input order. It returns an empty list when the field is null, has no scheme, or the scheme
     * has no config.
     */
    public List<Option> addOptionsToCustomField(final CustomField customField, final List<String> values) {
        final List<Option> newOptions = new ArrayList<Option>();
        if (customField != null) {
            final List<FieldConfigScheme> schemes = customField.getConfigurationSchemes();
            if (schemes != null && !schemes.isEmpty()) {
                // -Get the default configuration
                final FieldConfigScheme scheme = schemes.get(0);
                final Map configs = scheme.getConfigsByConfig();
                if (configs != null && !configs.isEmpty()) {
                    final FieldConfig config = (FieldConfig) configs.keySet().iterator().next();
                    final OptionsManager optionsManager = ComponentAccessor.getOptionsManager();

                    final Options options = optionsManager.getOptions(config);
                    long nextSequence;
                    // Sequences continue after the existing top-level options. With 3 root
                    // options, values ["a", "b"] get sequences 4 and 5. With none, they start at
                    // 1.
                    if (options.isEmpty()) {
                        nextSequence = 1;
                    } else {
                        nextSequence = options.getRootOptions().size() + 1;
                    }

                    for (final String value : values) {
                        final long sequence = nextSequence++;
                        // A null parent makes each new option a top-level option.
                        newOptions.add(optionsManager.createOption(config, null, sequence, value));
                    }
                }
            }
        }
        return newOptions;
    }

    @Override
    public Option getListOptionByName(String name, String customFieldName, String boardId) {
        if (name == null) {
            return null;
        }

        if (customFieldName == null) {
            List<String> fieldNames = getListTypeCustomFields(boardId);
            if (fieldNames.size() == 0) {
                return null;
            }

            customFieldName = fieldNames.get(0);
        }

        // The field is looked up by name, so it must exist and have at least one configuration
        // scheme. Options come from that scheme's only config.
        CustomField cf = customFieldManager.getCustomFieldObjectByName(customFieldName);
        Options options = ComponentAccessor.getOptionsManager()
                .getOptions(cf.getConfigurationSchemes().listIterator().next().getOneAndOnlyConfig());
        for (Option o : options) {
            if (name.equals(o.getValue())) {
                return o;
            }
        }
        return null;
    }

    @Override
    public List<String> getListTypeCustomFields(String boardId) {

        List<String> fields = new ArrayList<String>();
        CustomFieldManager manager = ComponentAccessor.getCustomFieldManager();
        for (CustomField cf : manager.getCustomFieldObjects()) {
            if ("com.atlassian.jira.plugin.system.customfieldtypes:select".equals(cf.getCustomFieldType().getKey())) {
                fields.add(cf.getName());
                getValuesOfListTypeCustomField(cf.getName(), boardId, true);
            }
        }

        return fields;
    }

    @Override
    public List<String> getListTypeCustomFieldsForProjects(String boardId, List<String> projects) {
        final Set<String> subtaskTypes = PluginIssueHelperImpl.getSubtaskTypesForProjects(projects);

        final List<String> fields = new ArrayList<String>();
        CustomFieldManager manager = ComponentAccessor.getCustomFieldManager();
        for (CustomField cf : manager.getCustomFieldObjects()) {
            if ("com.atlassian.jira.plugin.system.customfieldtypes:select".equals(cf.getCustomFieldType().getKey())) {
                final Set<String> issueTypes = pluginIssueHelper.getIssueTypesForCustomField(cf.getId());
                if (issueTypes.size() > 0) {
                    // One match is enough, so the loop breaks to avoid adding the same name twice.
                    for (String subtaskType : subtaskTypes) {
                        if (issueTypes.contains(subtaskType)) {
                            fields.add(cf.getName());
                            getValuesOfListTypeCustomField(cf.getName(), boardId, true);
                            break;
                        }
                    }
                } else {
                    fields.add(cf.getName());
                    getValuesOfListTypeCustomField(cf.getName(), boardId, true);
                }
            }
        }

        return fields;
    }

    @Override
    public List<CustomFieldInfo> getSupportedCustomFieldsForProjects(PostData data,
            ApplicationUser user) {
        List<CustomFieldInfo> fields = new ArrayList<CustomFieldInfo>();
        List<String> visibleCustomFields = PluginComponentManager.getSettingsHelper()
                .getCustomFieldColumnsForUser(data.getBoardId(), user);

        CustomFieldManager manager = ComponentAccessor.getCustomFieldManager();
        for (CustomField cf : manager.getCustomFieldObjects()) {
            // The selected PM type is read again for each field, with the same board and projects
            // each time.
            String selectedPmType = PluginComponentManager.getSettingsHelper()
                    .getSelectedPMTypeAttribute(data.getBoardId(), data.getProjectNames());

            if ((selectedPmType != null && selectedPmType.equals(cf.getName()))
                    || (selectedPmType == null && WORK_TYPE_CF_NAME.equals(cf.getName()))) {
                continue;
            }

            if (data.getEstimationConfigFieldId() != null && data.getEstimationConfigFieldId().equals(cf.getId())) {
                continue;
            }

            if (SUPPORTED_CUSTOMFIELD_TYPES.contains(cf.getCustomFieldType().getKey())) {
                fields.add(createInfoFromField(cf, visibleCustomFields, data.getBoardId()));
            }
        }

        return fields;
    }

    /**
     * A field is marked visible only if the user's column list holds its id. Values are loaded
     * only for visible fields, without the "without type" entry.
     */
    private CustomFieldInfo createInfoFromField(CustomField cf, List<String> visibleCustomFields, String boardId) {
        CustomFieldInfo info = new CustomFieldInfo();
        info.setId(cf.getId());
        info.setName(cf.getName());
        info.setType(this.parseType(cf.getCustomFieldType().getKey()));
        if (visibleCustomFields != null && visibleCustomFields.contains(info.getId())) {
            info.setVisible(true);
            info.setValues(getValuesOfListTypeCustomField(info.getName(), boardId, false));
        }
        return info;
    }

    private String parseType(String cfTypeKey) {
        // Takes the text after the last colon: ":multiselect" gives "multiselect". A key with no
        // colon gives lastIndexOf -1, so the whole key is returned.
        return cfTypeKey.substring(cfTypeKey.lastIndexOf(":") + 1, cfTypeKey.length());
    }

    @Override
    public Map<Long, String> getValuesOfListTypeCustomField(String customFieldName, String boardId,
            boolean addEmptyType) {

        Map<Long, String> fields = new HashMap<Long, String>();
        if (addEmptyType) {
            fields.put(-1L, "without type");
        }
        CustomField cf = null;
        if (customFieldName != null && !customFieldName.equals("_empty_")) {
            CustomFieldManager manager = ComponentAccessor.getCustomFieldManager();
            cf = manager.getCustomFieldObjectByName(customFieldName);
            // When no field has this name, every activity column config that points at the name is
            // removed. The PM type attribute is then reset, and the optional entry alone is
            // returned.
            if (cf == null) {
                for (ActivityColumnConfig activityColumnConfig : PluginComponentManager.getSettingsHelper()
                        .getActivityColumnConfigs(boardId)) {
                    if (customFieldName.equals(activityColumnConfig.getPmTypeJiraField())) {
                        PluginComponentManager.getSettingsHelper().removeActivityColumnConfig(boardId,
                                activityColumnConfig.getColumnName());
                    }
                }

                PluginComponentManager.getSettingsHelper().savePMTypeAttribute(boardId, "PM type");

                return fields;
            }

            Iterator<FieldConfigScheme> schemeIterator = cf.getConfigurationSchemes().listIterator();
            // A field with no configuration scheme yields only the optional entry. Otherwise the
            // options of the first scheme's only config are added.
            if (schemeIterator.hasNext()) {
                Options options = ComponentAccessor.getOptionsManager()
                        .getOptions(schemeIterator.next().getOneAndOnlyConfig());
                Iterator<Option> it = options.iterator();
                while (it.hasNext()) {
                    Option option = it.next();
                    fields.put(option.getOptionId(), option.getValue());
                }
            }

            return fields;
        }

        PluginComponentManager.getSettingsHelper().savePMTypeAttribute(boardId, "PM type");
        return fields;
    }

    @Override
    public void updateCustomFieldValues(Row row, MutableIssue issue, String boardId) {
        for (String customFieldId : row.getCustomFields().keySet()) {
            CustomField customField = customFieldManager.getCustomFieldObject(customFieldId);
            Object newValue = row.getCustomFields().get(customFieldId);
            ModifiedValue mVal = null;
            if (newValue instanceof List) {
                // One option is looked up per name. A name with no matching option is left out.
                List<Option> multiSelectValues = new ArrayList<Option>();
                // Each list element is cast to String, so the list must hold only strings.
                for (String value : (List<String>) newValue) {
                    Option newOption = PluginComponentManager.getPluginCustomFieldService()
                            .getListOptionByName(value, customField.getName(), boardId);
                    if (newOption != null) {
                        multiSelectValues.add(newOption);
                    }
                }
                mVal = new ModifiedValue(issue.getCustomFieldValue(customField), multiSelectValues);
            } else if (newValue instanceof Number) {
                // The number goes through its string form: Integer 3 becomes "3", then 3.0.
                Double v = new Double(newValue.toString());
                mVal = new ModifiedValue(issue.getCustomFieldValue(customField), v);
            } else if (newValue instanceof String && "com.atlassian.jira.plugin.system.customfieldtypes:select"
                    .equals(customField.getCustomFieldType().getKey())) {
                Option v = PluginComponentManager.getPluginCustomFieldService()
                        .getListOptionByName(newValue.toString(), customField.getName(), boardId);
                mVal = new ModifiedValue(issue.getCustomFieldValue(customField), v);
            } else {
                // -Check if exist any other kind of fields
                mVal = new ModifiedValue(issue.getCustomFieldValue(customField), newValue);
            }
            // Each field is written in its own call, with the issue's current value as the old
            // value and a fresh change holder.
            customField.updateValue(null, issue, mVal, new DefaultIssueChangeHolder());
        }

    }

    @Override
    public boolean isCustomFieldExist(String id) {
        // Takes a field id, not a name.
        return customFieldManager.exists(id);
    }

    @Override
    public void populateCustomFieldCache() {
        PluginSettings plangleCustomFieldSettings = pluginSettingsFactory
                .createSettingsForKey("com.obsabex.jira.simplanner:fields");

        List<CustomField> customFieldObjects = customFieldManager.getCustomFieldObjects();
        for (CustomField customFieldObject : customFieldObjects) {
            String fieldType = customFieldObject.getCustomFieldType().getKey();
            if ("com.pyxis.greenhopper.jira:gh-epic-link".equals(fieldType)
                    || "com.pyxis.greenhopper.jira:gh-epic-status".equals(fieldType)
                    || "com.pyxis.greenhopper.jira:gh-epic-label".equals(fieldType)
                    || "com.pyxis.greenhopper.jira:gh-epic-color".equals(fieldType)
                    || "com.pyxis.greenhopper.jira:gh-sprint".equals(fieldType)
                    || "com.pyxis.greenhopper.jira:gh-lexo-rank".equals(fieldType)) {
                plangleCustomFieldSettings.put(fieldType, customFieldObject.getId());
            }
        }
    }
}
