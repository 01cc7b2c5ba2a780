// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.fields.config;

import java.util.Collection;
import java.util.Map;

public interface FieldConfigScheme {
    Map<FieldConfig, Collection<String>> getConfigsByConfig();
    FieldConfig getOneAndOnlyConfig();
}
