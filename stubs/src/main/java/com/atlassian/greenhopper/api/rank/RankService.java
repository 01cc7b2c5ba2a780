// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.greenhopper.api.rank;

import com.atlassian.jira.bc.ServiceOutcome;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

/**
 * Declares the board rank operations the plugins call, each keyed by a rank field id.
 */
public interface RankService {
    ServiceOutcome<CustomField> getDefaultRankField();

    Collection<CustomField> getRankFields();

    int compareIssuePosition(long rankFieldId, Issue issue1, Issue issue2);

    void rankAfter(ApplicationUser user, long rankFieldId, Issue issue, Issue issueAfter);

    void rankBefore(ApplicationUser user, long rankFieldId, Issue issue, Issue issueBefore);

    void rankFirst(ApplicationUser user, long rankFieldId, Issue issue);

    void rankLast(ApplicationUser user, long rankFieldId, Issue issue);
}
