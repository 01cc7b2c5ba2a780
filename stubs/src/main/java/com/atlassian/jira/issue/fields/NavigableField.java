// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import java.util.Map;

public interface NavigableField extends Field {
    String getColumnHeadingKey();
    String getColumnViewHtml(FieldLayoutItem fieldLayoutItem, Map displayParams, Issue issue);
}
