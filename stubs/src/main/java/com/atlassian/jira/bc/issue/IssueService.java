// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.bc.issue;

import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import java.util.Map;

/**
 * Declares the issue calls the plugins make; each change is a validate-then-act pair, where the
 * validation result is handed to create, update or delete.
 */
public interface IssueService {
    IssueResult getIssue(ApplicationUser user, Long issueId);
    IssueResult getIssue(ApplicationUser user, String issueKey);
    CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters issueInputParameters);
    CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId, IssueInputParameters issueInputParameters);
    IssueResult create(ApplicationUser user, CreateValidationResult createValidationResult);
    UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters issueInputParameters);
    IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult);
    IssueResult update(ApplicationUser user, UpdateValidationResult updateValidationResult, EventDispatchOption eventDispatchOption, boolean sendMail);
    DeleteValidationResult validateDelete(ApplicationUser user, Long issueId);
    ErrorCollection delete(ApplicationUser user, DeleteValidationResult deleteValidationResult);
    ErrorCollection delete(ApplicationUser user, DeleteValidationResult deleteValidationResult, EventDispatchOption eventDispatchOption, boolean sendMail);
    IssueInputParameters newIssueInputParameters();
    IssueInputParameters newIssueInputParameters(Map<String, String[]> actionParameters);

    interface IssueValidationResult {
        boolean isValid();
        ErrorCollection getErrorCollection();
        MutableIssue getIssue();
    }

    interface IssueResult extends IssueValidationResult {
    }

    interface CreateValidationResult extends IssueValidationResult {
    }

    interface UpdateValidationResult extends IssueValidationResult {
    }

    interface DeleteValidationResult extends IssueValidationResult {
    }
}
