// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.sal.api.user;

import javax.servlet.http.HttpServletRequest;

public interface UserManager {
    String getRemoteUsername();

    String getRemoteUsername(HttpServletRequest request);

    boolean isSystemAdmin(String username);
}
