// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue;

public interface IssueConstant {
    String getId();
    String getName();
    Long getSequence();
    String getNameTranslation();
    String getIconUrl();
}
