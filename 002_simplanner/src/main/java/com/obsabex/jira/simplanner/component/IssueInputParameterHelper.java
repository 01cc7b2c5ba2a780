/*
 * Single-method contract that turns a PostData request and the acting user into
 * IssueInputParameters, with the build path chosen by IssueInputParamType.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.simplanner.pojo.PostData;

public interface IssueInputParameterHelper {

  IssueInputParameters buildIssueInputParameterByType(IssueInputParameterHelperImpl.IssueInputParamType type, PostData postData, ApplicationUser user);
}
