// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.fields.layout.column;

import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

public interface ColumnLayout {
    List<ColumnLayoutItem> getAllVisibleColumnLayoutItems(ApplicationUser user);
}
