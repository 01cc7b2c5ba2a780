// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.config;

import com.atlassian.jira.issue.priority.Priority;
import java.util.List;

public interface PriorityManager {
    List<Priority> getPriorities();
}
