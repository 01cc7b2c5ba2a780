// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.customfields;

import com.atlassian.jira.plugin.customfield.CustomFieldSearcherModuleDescriptor;

public interface CustomFieldSearcher {
    CustomFieldSearcherModuleDescriptor getDescriptor();
}
