// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.config.properties;

public interface APKeys {
    String JIRA_BASEURL = "jira.baseurl";
}
