// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.security.groups;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface GroupManager {
    Collection<String> getGroupNamesForUser(ApplicationUser user);
}
