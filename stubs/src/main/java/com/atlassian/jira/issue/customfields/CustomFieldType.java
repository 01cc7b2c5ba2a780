// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.customfields;

public interface CustomFieldType {
    String getKey();
}
