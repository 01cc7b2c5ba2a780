// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.bc.project.version;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface VersionService {
    VersionsResult getVersionsByProject(ApplicationUser user, Project project);

    interface VersionsResult {
        Collection<Version> getVersions();
    }
}
