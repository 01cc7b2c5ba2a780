// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;

public interface FieldScreenRenderLayoutItem {
    FieldLayoutItem getFieldLayoutItem();
}
