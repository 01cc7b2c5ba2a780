// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.priority;

import com.atlassian.jira.issue.IssueConstant;

public interface Priority extends IssueConstant {
}
