/*
 * Declares the one contract callers use for issue, link, rank, version, search, license and
 * custom-field work, so they reach the Jira services through it rather than directly. Most methods
 * take an ApplicationUser as the acting user; getIssue alone takes the user as Object. The
 * validate methods pair with create, update and delete, which take the validation results.
 */
package com.obsabex.jira.simplanner.optional;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.Collection;

/**
 * Gives callers one API across Jira major versions. The accessor hands out its one
 * implementation, Jira7DependentService, and callers always pass an ApplicationUser to it.
 */
public interface JiraVersionDependentService {

    public String getVersion();

    /**
     * Implementations receive the user as Object; Jira7DependentService casts it to
     * ApplicationUser and returns only the issue.
     */
    public MutableIssue getIssue(Object user, Long id);

    /**
     * Validates a sub-task under parentId; the result is then passed to create.
     */
    public IssueService.CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId, IssueInputParameters issueInputParameters);

    public IssueService.IssueResult create(ApplicationUser user, IssueService.CreateValidationResult createValidationResult);

    public void createIssueLink(final Long sourceId, final Long destinationId, final Long linkTypeId, final Long sequence, final ApplicationUser user) throws CreateException;

    /**
     * Pair with update: validate first, then pass this result on.
     */
    public IssueService.UpdateValidationResult validateUpdate(ApplicationUser loggedInUser, Long id, IssueInputParameters issueInputParameters);

    public IssueService.IssueResult update(final ApplicationUser user, final IssueService.UpdateValidationResult updateValidationResult);

    public IssueService.DeleteValidationResult validateDelete(final ApplicationUser user, final Long issueId);

    public ErrorCollection delete(final ApplicationUser user, final IssueService.DeleteValidationResult validationResult);

    public IssueService.CreateValidationResult validateCreate(final ApplicationUser user, final IssueInputParameters issueInputParameters);

    public void removeIssueLink(final IssueLink link, final ApplicationUser user) throws RemoveException;

    public void rankAfter(final ApplicationUser user, final Long defaultRankField, final Issue issue, final Issue issueAfter);

    public void rankBefore(final ApplicationUser user, final Long defaultRankField, final Issue issue, final Issue issueBefore);

    public void rankFirst(final ApplicationUser user, final Long defaultRankField, final Issue issue);

    public void rankLast(final ApplicationUser user, final Long defaultRankField, final Issue issue);

    public VersionService.VersionsResult getVersionsByProject(final ApplicationUser user, final Project project);

    public Query parseQuery(final ApplicationUser user, final String string);

    public SearchResults search(final ApplicationUser user, final Query query, final PagerFilter pagerFilter) throws SearchException;

    /**
     * Returns issue type names rather than IssueType objects; Jira7DependentService gives an empty
     * collection for a null field.
     */
    public Collection<? extends String> getIssueTypesForCustomField(CustomField customField);

    /**
     * Builds an Issue that also carries its parent epic and story ids.
     */
    public Issue createIssueWParentIds(Issue issue, Long parentEpicId, Long parentStoryId);

    public ApplicationUser getAssigneeUser(Issue issue);

    /**
     * Returns the licensed user limits as one comma-separated string with no trailing comma.
     */
    public String getLicenseInfo();
}
