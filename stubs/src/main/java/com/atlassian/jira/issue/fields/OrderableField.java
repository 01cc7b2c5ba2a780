// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;

public interface OrderableField extends Field {
    boolean isShown(Issue issue);
}
