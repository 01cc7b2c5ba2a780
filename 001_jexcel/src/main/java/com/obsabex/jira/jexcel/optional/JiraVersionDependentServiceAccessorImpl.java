/*
 * Builds the Jira7DependentService on first request through Spring's autowiring bean factory and
 * caches it in a field for later calls.
 */
package com.obsabex.jira.jexcel.optional;

import com.atlassian.jira.util.BuildUtilsInfo;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class JiraVersionDependentServiceAccessorImpl implements JiraVersionDependentServiceAccessor {
    private final static Logger log = LoggerFactory.getLogger(JiraVersionDependentServiceAccessorImpl.class);
    private final ApplicationContext applicationContext;
    private final BuildUtilsInfo buildUtilsInfo;
    private JiraVersionDependentService jiraVersionDependentService;

    public JiraVersionDependentServiceAccessorImpl(ApplicationContext applicationContext, BuildUtilsInfo buildUtilsInfo) {
        this.applicationContext = Preconditions.checkNotNull(applicationContext, "applicationContext");
        this.buildUtilsInfo = buildUtilsInfo;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance. A null field means
     * either not yet built or the last attempt failed, so each call after a failure tries again
     * and may return null.
     */
    @Override
    synchronized public JiraVersionDependentService getJiraVersionDependentService() {
        if (jiraVersionDependentService == null) {
            initJiraVersionDependentService();
        }
        return jiraVersionDependentService;
    }

    private void initJiraVersionDependentService() {
        try {
            // Constructor autowiring fills Jira7DependentService's constructor arguments from the
            // application context; false turns dependency checking off.
            jiraVersionDependentService = (JiraVersionDependentService) applicationContext.getAutowireCapableBeanFactory().createBean(Jira7DependentService.class,
                    AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        } catch (Exception e) {
            // The exception is logged and not rethrown, so the field stays null for the caller.
            log.error("Could not create JiraVersionDependentService", e);
        }
    }
}
