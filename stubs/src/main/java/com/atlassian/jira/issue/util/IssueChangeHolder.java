// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.history.ChangeItemBean;

public interface IssueChangeHolder {
    void addChangeItem(ChangeItemBean changeItemBean);
}
