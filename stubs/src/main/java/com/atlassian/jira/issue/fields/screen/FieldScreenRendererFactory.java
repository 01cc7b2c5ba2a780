// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.fields.screen;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.operation.IssueOperation;

public interface FieldScreenRendererFactory {
    FieldScreenRenderer getFieldScreenRenderer(Issue issue, IssueOperation issueOperation);
}
