// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.bc.project.component;

public interface ProjectComponentManager {
    ProjectComponent findByComponentName(Long projectId, String componentName);
    ProjectComponent create(String name, String description, String lead, long assigneeType, Long projectId);
}
