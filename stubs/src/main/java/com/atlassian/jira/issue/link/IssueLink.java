// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.issue.Issue;

public interface IssueLink {
    Long getLinkTypeId();
    Long getDestinationId();
    Issue getSourceObject();
    Issue getDestinationObject();
    IssueLinkType getIssueLinkType();
}
