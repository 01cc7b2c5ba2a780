// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.link;

public interface IssueLinkType {
    Long getId();
    String getName();
    String getInward();
    String getOutward();
}
