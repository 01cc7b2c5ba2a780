// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.project;

public interface ProjectManager {
    Project getProjectObj(Long id);

    Project getProjectObjByName(String projectName);
}
