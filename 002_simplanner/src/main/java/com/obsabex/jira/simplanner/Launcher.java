package com.obsabex.jira.simplanner;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.obsabex.jira.simplanner.adminui.ConfigResource;
import com.obsabex.jira.simplanner.component.PluginCustomFieldService;

/**
 * This class is a listener that gets notified during plugin lifecycle events.
 */
public class Launcher implements LifecycleAware {

	private final CustomFieldManager customFieldManager;
	private final PluginCustomFieldService plangleCustomFieldService;
	private final PluginSettingsFactory pluginSettingsFactory;

	public Launcher(CustomFieldManager customFieldManager, PluginCustomFieldService plangleCustomFieldService,
					PluginSettingsFactory pluginSettingsFactory) {
		this.customFieldManager = customFieldManager;
		this.plangleCustomFieldService = plangleCustomFieldService;
		this.pluginSettingsFactory = pluginSettingsFactory;
	}

	/**
	 * Checks if a custom field called "Work Type" already exists on start
	 * up and will create one if it doesn't exist. Also defaults the navbar
	 * menu setting to shown and fills the custom field cache.
	 */
	public void onStart() {
		if (customFieldManager.getCustomFieldObjectByName("Work Type") == null) {
			plangleCustomFieldService.createWorkTypeCustomField();
		}

		PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
		if (pluginSettings.get(ConfigResource.NAVBAR_MENU_PROP_NAME) == null) {
			pluginSettings.put(ConfigResource.NAVBAR_MENU_PROP_NAME, "true");
		}

		plangleCustomFieldService.populateCustomFieldCache();
	}

}
