/*
 * Forwards each planner request for issues, links, ranking, versions and search straight to the
 * injected Jira services, and derives two values itself: the issue type names tied to a custom
 * field, and a comma-separated list of licensed user limits. Each validate method returns a result
 * that is then handed to the matching create, update or delete call, so callers validate first and
 * then act. The instance holds only the six services set in its constructor and keeps no other
 * state between calls.
 */
package com.obsabex.jira.simplanner.optional;

import com.atlassian.application.api.ApplicationKey;
import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.obsabex.jira.simplanner.pojo.Jira7IssueWithParentIds;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Adapter for the Jira 7 API, whose services take ApplicationUser directly, so every call
 * delegates without converting the user. The accessor always uses this class.
 */
public class Jira7DependentService implements JiraVersionDependentService {

    /**
     * The six service references are fixed by the constructor and shared by every call; none is
     * checked for null here, so a missing one shows up only when a method that uses it runs.
     */
    private final IssueService issueService;
    private final IssueLinkManager issueLinkManager;
    private final RankService rankService;
    private final VersionService versionService;
    private final SearchService searchService;
    private final JiraLicenseManager licenseManager;

    public Jira7DependentService(IssueService issueService, IssueLinkManager issueLinkManager, RankService rankService, VersionService versionService, SearchService searchService, JiraLicenseManager licenseManager) {
        this.issueService = issueService;
        this.issueLinkManager = issueLinkManager;
        this.rankService = rankService;
        this.versionService = versionService;
        this.searchService = searchService;
        this.licenseManager = licenseManager;
    }

    @Override
    public String getVersion() {
        // A constant major version string, reported whatever Jira build is running.
        return "7";
    }

    @Override
    public MutableIssue getIssue(Object user, Long id) {
        // The interface types the user as Object, so it is cast here, and anything other than an
        // ApplicationUser fails with a ClassCastException; only the issue is taken from the issue
        // result.
        return issueService.getIssue((ApplicationUser)user, id).getIssue();
    }

    @Override
    public IssueService.CreateValidationResult validateSubTaskCreate(final ApplicationUser user, final Long parentId, final IssueInputParameters issueInputParameters) {
        // The result is the input for create, which is the step that makes the sub-task.
        return issueService.validateSubTaskCreate(user, parentId, issueInputParameters);
    }

    @Override
    public IssueService.IssueResult create(final ApplicationUser user, final IssueService.CreateValidationResult createValidationResult) {
        return issueService.create(user, createValidationResult);
    }

    @Override
    public IssueService.UpdateValidationResult validateUpdate(final ApplicationUser user, final Long issueId, final IssueInputParameters issueInputParameters) {
        // As with create, this result is passed to update, which applies the change.
        return issueService.validateUpdate(user, issueId, issueInputParameters);
    }

    @Override
    public IssueService.IssueResult update(final ApplicationUser user, final IssueService.UpdateValidationResult updateValidationResult) {
        return issueService.update(user, updateValidationResult);
    }

    @Override
    public IssueService.DeleteValidationResult validateDelete(final ApplicationUser user, final Long issueId) {
        return issueService.validateDelete(user, issueId);
    }

    @Override
    public ErrorCollection delete(final ApplicationUser user, final IssueService.DeleteValidationResult validationResult) {
        return issueService.delete(user, validationResult);
    }

    @Override
    public void createIssueLink(final Long sourceId, final Long destinationId, final Long linkTypeId, final Long sequence, final ApplicationUser user) throws CreateException {
        // The arguments keep their order except the user, which moves from first to last to match
        // IssueLinkManager; a failure is thrown on as CreateException.
        issueLinkManager.createIssueLink(sourceId, destinationId, linkTypeId, sequence, user);
    }

    @Override
    public IssueService.CreateValidationResult validateCreate(final ApplicationUser user, final IssueInputParameters issueInputParameters) {
        return issueService.validateCreate(user, issueInputParameters);
    }

    @Override
    public void removeIssueLink(final IssueLink link, final ApplicationUser user) throws RemoveException {
        issueLinkManager.removeIssueLink(link, user);
    }

    @Override
    public void rankAfter(final ApplicationUser user, final Long defaultRankField, final Issue issue, final Issue issueAfter) {
        // defaultRankField is passed through as the id of the rank custom field that stores the
        // ordering; issue is placed right after issueAfter.
        rankService.rankAfter(user, defaultRankField, issue, issueAfter);
    }

    @Override
    public void rankBefore(final ApplicationUser user, final Long defaultRankField, final Issue issue, final Issue issueBefore) {
        rankService.rankBefore(user, defaultRankField, issue, issueBefore);
    }

    @Override
    public void rankFirst(final ApplicationUser user, final Long defaultRankField, final Issue issue) {
        rankService.rankFirst(user, defaultRankField, issue);
    }

    @Override
    public void rankLast(final ApplicationUser user, final Long defaultRankField, final Issue issue) {
        rankService.rankLast(user, defaultRankField, issue);
    }

    @Override
    public VersionService.VersionsResult getVersionsByProject(final ApplicationUser user, final Project project) {
        return versionService.getVersionsByProject(user, project);
    }

    @Override
    public Query parseQuery(final ApplicationUser user, final String string) {
        // Only the Query is taken from the parse result, so its parse messages stay here.
        return searchService.parseQuery(user, string).getQuery();
    }

    @Override
    public SearchResults search(final ApplicationUser user, final Query query, final PagerFilter pagerFilter) throws SearchException {
        // pagerFilter picks which page of hits comes back; a failure is thrown on as
        // SearchException.
        return searchService.search(user, query, pagerFilter);
    }

    @Override
    public Collection<? extends String> getIssueTypesForCustomField(CustomField customField) {
        // A set, so two associated types with the same name count once; a null field gives an
        // empty set.
        Set<String> types = new HashSet<>();
        if (customField != null) {
            for (IssueType type: customField.getAssociatedIssueTypes()) {
                // The loop stops at the first null entry, so types after it are left out: for Bug,
                // null, Story the result is just Bug.
                if (type == null) break;
                types.add(type.getName());
            }
        }
        return types;
    }

    @Override
    public Issue createIssueWParentIds(Issue issue, Long parentEpicId, Long parentStoryId) {
        return new Jira7IssueWithParentIds(issue, parentEpicId, parentStoryId);
    }

    @Override
    public ApplicationUser getAssigneeUser(Issue issue) {
        return issue.getAssigneeUser();
    }

    @Override
    public String getLicenseInfo() {
        // Collects one user limit for each licensed application key across all licenses, each
        // followed by a comma.
        StringBuilder maximumNumberOfUsers = new StringBuilder();
        for (LicenseDetails ld : licenseManager.getLicenses()) {
            for (ApplicationKey key : ld.getLicensedApplications().getKeys()) {
                maximumNumberOfUsers.append(ld.getLicensedApplications().getUserLimit(key) + ",");
            }
        }
        // The regex strips only the final comma: limits 25 and 10 give "25,10," and then "25,10";
        // with no licenses or keys the result is an empty string.
        return maximumNumberOfUsers.toString().replaceAll(",$","");
    }

}
