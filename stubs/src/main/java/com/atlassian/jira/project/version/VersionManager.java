// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.project.version;

import com.atlassian.jira.exception.CreateException;
import java.util.Date;

public interface VersionManager {
    Version getVersion(Long projectId, String versionName);

    Version createVersion(String name, Date releaseDate, String description, Long projectId, Long scheduleAfterVersion) throws CreateException;
}
