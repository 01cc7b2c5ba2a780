/*
 * Maps a field type key to a CustomField by way of plugin settings stored under PLANGLE_FIELDS,
 * where each type key holds a field id. Settings are created anew on each call, so nothing is held
 * in memory here. When the id for a type is missing, the plugin custom field service is asked to
 * repopulate, and the settings are read once more. A type that is still missing is logged and
 * rejected with IllegalArgumentException.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlangleFieldTypeCache implements FieldTypeCache {

  private static final Logger LOGGER = LoggerFactory.getLogger(PlangleFieldTypeCache.class);


  private final CustomFieldManager customFieldManager;

  private final PluginSettingsFactory pluginSettingsFactory;

  public PlangleFieldTypeCache(PluginSettingsFactory pluginSettingsFactory, CustomFieldManager customFieldManager) {
    this.pluginSettingsFactory = pluginSettingsFactory;
    this.customFieldManager = customFieldManager;
  }

  @Override
  public CustomField getCustomFieldByType(String type) {
    // The settings object is recreated for every lookup, so entries written by other code are seen
    // at once.
    final PluginSettings settings = pluginSettingsFactory.createSettingsForKey(PLANGLE_FIELDS);

    String fieldId = findFieldIdAndRePopulateCacheIfNeeded(settings, type);

    if (fieldId == null) {
      LOGGER.error("Agile custom field was not found! Type: " + type);
      throw new IllegalArgumentException("Could not find customfield by type: " + type);
    }

    // The stored id is handed to CustomFieldManager with no further check, so the result is
    // whatever it resolves.
    return customFieldManager.getCustomFieldObject(fieldId);
  }

  private String findFieldIdAndRePopulateCacheIfNeeded(PluginSettings settings, String type) {
    String fieldId = (String) settings.get(type);
    // The retry reads the same settings object again after populateCustomFieldCache, and only
    // once. If that call stores nothing for the type, the result stays null.
    if (fieldId == null) {
      PluginComponentManager.getPluginCustomFieldService().populateCustomFieldCache();
      fieldId = (String) settings.get(type);
    }
    return fieldId;

  }
}
