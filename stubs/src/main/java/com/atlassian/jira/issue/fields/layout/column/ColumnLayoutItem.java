// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.fields.layout.column;

import com.atlassian.jira.issue.fields.NavigableField;

public interface ColumnLayoutItem {
    NavigableField getNavigableField();
    int getPosition();
    String getColumnHeadingKey();
}
