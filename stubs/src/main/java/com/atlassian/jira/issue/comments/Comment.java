// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.comments;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Date;

public interface Comment {
    ApplicationUser getAuthorApplicationUser();
    String getAuthorFullName();
    String getBody();
    Date getCreated();
    Date getUpdated();
}
