// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.customfields.manager;

import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.customfields.option.Options;
import com.atlassian.jira.issue.fields.config.FieldConfig;

public interface OptionsManager {
    Options getOptions(FieldConfig fieldConfig);
    Option createOption(FieldConfig fieldConfig, Long parentOptionId, Long sequence, String value);
}
