// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.status.Status;
import java.util.Collection;

public interface StatusManager {
    Collection<Status> getStatuses();
}
