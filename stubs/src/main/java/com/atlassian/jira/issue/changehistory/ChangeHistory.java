// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

public interface ChangeHistory {
    ApplicationUser getAuthorObject();
    List<ChangeItemBean> getChangeItemBeans();
}
