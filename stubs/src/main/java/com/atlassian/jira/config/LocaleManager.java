// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.config;

import com.atlassian.jira.user.ApplicationUser;
import java.util.Locale;

public interface LocaleManager {
    Locale getLocaleFor(ApplicationUser user);
}
