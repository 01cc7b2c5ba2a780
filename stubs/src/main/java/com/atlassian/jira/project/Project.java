// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.project;

import com.atlassian.jira.issue.issuetype.IssueType;
import java.util.Collection;

public interface Project {
    Long getId();

    String getName();

    String getKey();

    Collection<IssueType> getIssueTypes();

    Long getAssigneeType();
}
