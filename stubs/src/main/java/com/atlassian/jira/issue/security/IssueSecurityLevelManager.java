// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.security;

import java.util.Collection;

public interface IssueSecurityLevelManager {
    Collection<IssueSecurityLevel> getIssueSecurityLevelsByName(String name);
}
