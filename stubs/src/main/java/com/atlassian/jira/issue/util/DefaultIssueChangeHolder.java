// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.util;

import com.atlassian.jira.issue.history.ChangeItemBean;
import java.util.ArrayList;
import java.util.List;

public class DefaultIssueChangeHolder implements IssueChangeHolder {
    private final List<ChangeItemBean> changeItems = new ArrayList<ChangeItemBean>();

    public void addChangeItem(ChangeItemBean changeItemBean) {
        changeItems.add(changeItemBean);
    }
}
