// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.history;

import java.sql.Timestamp;

public interface ChangeItemBean {
    String getField();
    String getFromString();
    String getToString();
    Timestamp getCreated();
}
