// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.license;

import com.atlassian.application.api.ApplicationKey;
import java.util.Set;

public interface LicensedApplications {
    Set<ApplicationKey> getKeys();

    int getUserLimit(ApplicationKey key);
}
