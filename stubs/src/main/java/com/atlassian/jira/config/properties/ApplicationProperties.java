// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.config.properties;

import java.util.Map;

public interface ApplicationProperties {
    String getString(String key);

    boolean getOption(String key);

    Map<String, Object> asMap();
}
