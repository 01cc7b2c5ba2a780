// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.velocity;

import java.util.Map;

public interface VelocityManager {
    String getEncodedBody(String templateDirectory, String template, String baseurl, String encoding, Map<String, Object> contextParameters);
}
