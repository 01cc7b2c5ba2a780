// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.event.type;

public enum EventDispatchOption {
    ISSUE_UPDATED, ISSUE_DELETED
}
