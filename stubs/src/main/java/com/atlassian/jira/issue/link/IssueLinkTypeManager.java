// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.link;

import java.util.Collection;

public interface IssueLinkTypeManager {
    IssueLinkType getIssueLinkType(Long id);
    Collection<IssueLinkType> getIssueLinkTypes(boolean excludeSystemLinks);
    Collection<IssueLinkType> getIssueLinkTypesByName(String name);
}
