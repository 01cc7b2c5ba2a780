// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.security;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface PermissionManager {
    Collection<Project> getProjects(ProjectPermissionKey permissionKey, ApplicationUser user);
}
