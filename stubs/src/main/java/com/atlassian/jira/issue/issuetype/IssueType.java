// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.issuetype;

import com.atlassian.jira.issue.IssueConstant;
import org.ofbiz.core.entity.GenericValue;

public interface IssueType extends IssueConstant {
    boolean isSubTask();
    GenericValue getGenericValue();
}
