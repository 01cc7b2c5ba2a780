package com.obsabex.jira.simplanner.optional;

import com.atlassian.jira.util.BuildUtilsInfo;
import com.google.common.base.Preconditions;

import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.context.ApplicationContext;

public class JiraVersionDependentServiceAccessorImpl implements JiraVersionDependentServiceAccessor {

    private JiraVersionDependentService jiraVersionDependentService;
    private final ApplicationContext applicationContext;
    private final BuildUtilsInfo buildUtilsInfo;

    public JiraVersionDependentServiceAccessorImpl(ApplicationContext applicationContext, BuildUtilsInfo buildUtilsInfo) {
        this.applicationContext = Preconditions.checkNotNull(applicationContext, "applicationContext");
        this.buildUtilsInfo = buildUtilsInfo;
    }

    /**
     * The service is created lazily. Synchronization ensures that concurrent first calls build
     * only one instance.
     */
    @Override
    public synchronized JiraVersionDependentService getJiraVersionDependentService() {
        if (jiraVersionDependentService == null) {
            initJiraVersionDependentService();
        }

        return jiraVersionDependentService;
    }

    /**
     * Builds Jira7DependentService by constructor autowiring, so its service
     * dependencies come from the application context.
     */
    private void initJiraVersionDependentService() {
        try {
            jiraVersionDependentService = (JiraVersionDependentService) applicationContext.getAutowireCapableBeanFactory().createBean(Jira7DependentService.class, AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
        } catch (Exception e) {
            // A failure is thrown on to the caller with its cause. The field stays null, so the
            // getter tries again on its next call.
            throw new IllegalStateException("Could not create JiraVersionDependentService", e);
        }
    }

}
