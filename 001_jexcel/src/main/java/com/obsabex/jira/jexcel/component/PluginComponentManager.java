package com.obsabex.jira.jexcel.component;

import com.atlassian.sal.api.message.I18nResolver;

/**
 * Keeps injected components in static fields so that non-injectable classes can use them.
 */
public class PluginComponentManager implements PluginComponentManagerI {

	private static I18nResolver i18nResolver;

	private static UserPropertyService userPropertyService;

	/**
	 * Component manager constructor to inject the components and set the static services
	 */
	public PluginComponentManager(I18nResolver i18nResolver, UserPropertyService userPropertyService) {

		// Each construction overwrites the shared references; the static getters return null until
		// this constructor has run once.
		PluginComponentManager.i18nResolver = i18nResolver;
		PluginComponentManager.userPropertyService = userPropertyService;
	}

	/**
	 * Get user property service
	 */
	public static UserPropertyService getUserPropertyService() {
		return userPropertyService;
	}

	/**
	 * Get i18n service
	 */
	public static I18nResolver getI18nResolver() {
		return i18nResolver;
	}
}
