// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;
import java.util.Map;

public interface MutableIssue extends Issue {
    void setProjectObject(Project project);
    void setIssueTypeObject(IssueType issueType);
    Map<String, ModifiedValue> getModifiedFields();
}
