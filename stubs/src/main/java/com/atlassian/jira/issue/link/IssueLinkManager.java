// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.link;

import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

public interface IssueLinkManager {
    void createIssueLink(Long sourceIssueId, Long destinationIssueId, Long issueLinkTypeId, Long sequence, ApplicationUser remoteUser) throws CreateException;
    void removeIssueLink(IssueLink issueLink, ApplicationUser remoteUser) throws RemoveException;
    List<IssueLink> getOutwardLinks(Long sourceIssueId);
    List<IssueLink> getInwardLinks(Long destinationIssueId);
}
