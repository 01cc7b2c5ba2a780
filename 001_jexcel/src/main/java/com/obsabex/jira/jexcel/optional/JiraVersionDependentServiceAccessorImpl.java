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

    @Override
    synchronized public JiraVersionDependentService getJiraVersionDependentService() {
        if (jiraVersionDependentService == null) {
            initJiraVersionDependentService();
        }
        return jiraVersionDependentService;
    }

    private void initJiraVersionDependentService() {
        try {
            // Only major version 6 gets Jira6DependentService; every other major version, older or
            // newer, gets Jira7DependentService.
            if (buildUtilsInfo.getVersionNumbers()[0]==6) {
                // Built through the Spring bean factory, so constructor arguments are autowired
                // from the application context.
                jiraVersionDependentService = (JiraVersionDependentService) applicationContext.getAutowireCapableBeanFactory().createBean(Jira6DependentService.class,
                        AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
            }
            else {
                jiraVersionDependentService = (JiraVersionDependentService) applicationContext.getAutowireCapableBeanFactory().createBean(Jira7DependentService.class,
                        AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR, false);
            }
        } catch (Exception e) {
            log.debug("Could not create JiraVersionDependentService", e);
        }
    }
}
