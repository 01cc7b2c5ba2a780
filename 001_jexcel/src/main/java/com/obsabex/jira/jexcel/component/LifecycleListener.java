package com.obsabex.jira.jexcel.component;

import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.issue.CustomFieldManager;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * Registers this bean with the event publisher on startup and unregisters it on shutdown.
 */
public class LifecycleListener implements InitializingBean, DisposableBean {

	private final EventPublisher eventPublisher;
	private final CustomFieldManager customFieldManager;
	private final JexcelCustomFieldService jexcelCustomFieldService;
	
	public static final String PLUGIN_KEY = "com.obsabex.jexcel";

	public LifecycleListener(EventPublisher eventPublisher, CustomFieldManager customFieldManager,
			JexcelCustomFieldService jexcelCustomFieldService) {

		this.eventPublisher = eventPublisher;
		this.customFieldManager = customFieldManager;
		this.jexcelCustomFieldService = jexcelCustomFieldService;
	}

	/**
	 * Spring calls this after construction, so the publisher only receives a fully built bean.
	 */
	public void afterPropertiesSet() throws Exception {
		// Register ourselves with the EventPublisher
		eventPublisher.register(this);

	}

	/**
	 * Unregister from the EventPublisher
	 */
	public void destroy() throws Exception {
		// Mirrors the register call so the publisher keeps no reference to this bean after
		// shutdown.
		eventPublisher.unregister(this);
	}

}
