// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    ApplicationUser getUserByName(String userName);
}
