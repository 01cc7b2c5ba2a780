// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;

public class JiraServiceContextImpl implements JiraServiceContext {
    private final ApplicationUser user;

    public JiraServiceContextImpl(ApplicationUser user) {
        this.user = user;
    }

    public ApplicationUser getLoggedInApplicationUser() {
        return user;
    }
}
