// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.security.plugin;

/** The stand-in keeps no permission schemes, so a key only names a permission. */
public final class ProjectPermissionKey {
    public ProjectPermissionKey(String key) {
    }
}
