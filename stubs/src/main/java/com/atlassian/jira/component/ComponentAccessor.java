// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.component;

import com.atlassian.jira.config.ConstantsManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueFactory;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutManager;
import com.atlassian.jira.issue.fields.screen.FieldScreenRendererFactory;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.project.ProjectManager;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.velocity.VelocityManager;

public class ComponentAccessor {
    private static volatile Worker worker;

    public interface Worker {
        <T> T getComponent(Class<T> componentClass);
    }

    public static void initialiseWorker(Worker componentAccessorWorker) {
        worker = componentAccessorWorker;
    }

    public static <T> T getComponent(Class<T> componentClass) {
        // In this stub, a call made before initialiseWorker fails with a NullPointerException on
        // the null worker, whereas Jira's ComponentAccessor checks for a missing worker and throws
        // IllegalStateException.
        return worker.getComponent(componentClass);
    }

    public static ApplicationProperties getApplicationProperties() {
        return getComponent(ApplicationProperties.class);
    }

    public static ConstantsManager getConstantsManager() {
        return getComponent(ConstantsManager.class);
    }

    public static CustomFieldManager getCustomFieldManager() {
        return getComponent(CustomFieldManager.class);
    }

    public static FieldLayoutManager getFieldLayoutManager() {
        return getComponent(FieldLayoutManager.class);
    }

    public static FieldScreenRendererFactory getFieldScreenRendererFactory() {
        return getComponent(FieldScreenRendererFactory.class);
    }

    public static IssueFactory getIssueFactory() {
        return getComponent(IssueFactory.class);
    }

    public static IssueLinkManager getIssueLinkManager() {
        return getComponent(IssueLinkManager.class);
    }

    public static IssueTypeSchemeManager getIssueTypeSchemeManager() {
        return getComponent(IssueTypeSchemeManager.class);
    }

    public static OptionsManager getOptionsManager() {
        return getComponent(OptionsManager.class);
    }

    public static PluginAccessor getPluginAccessor() {
        return getComponent(PluginAccessor.class);
    }

    public static ProjectManager getProjectManager() {
        return getComponent(ProjectManager.class);
    }

    public static VelocityManager getVelocityManager() {
        return getComponent(VelocityManager.class);
    }
}
