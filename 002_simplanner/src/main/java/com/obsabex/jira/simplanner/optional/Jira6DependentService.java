package com.obsabex.jira.simplanner.optional;

import com.atlassian.crowd.embedded.api.User;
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
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import com.obsabex.jira.simplanner.pojo.IssueWithParentIds;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

/**
 * Adapter for the Jira 6 API, whose services take a crowd User. Every call converts the
 * ApplicationUser it is given through getUser before delegating.
 */
public class Jira6DependentService implements JiraVersionDependentService {

    private final IssueService issueService;
    private final IssueLinkManager issueLinkManager;
    private final RankService rankService;
    private final VersionService versionService;
    private final SearchService searchService;
    private final JiraLicenseManager licenseManager;

    public Jira6DependentService(IssueService issueService, IssueLinkManager issueLinkManager, RankService rankService, VersionService versionService, SearchService searchService, JiraLicenseManager licenseManager) {
        this.issueService = issueService;
        this.issueLinkManager = issueLinkManager;
        this.rankService = rankService;
        this.versionService = versionService;
        this.searchService = searchService;
        this.licenseManager = licenseManager;
    }

    /**
     * Major version this adapter serves. The accessor picks this class only when the running major
     * version is 6.
     */
    @Override
    public String getVersion() {
        return "6";
    }

    /**
     * The user is typed as Object so that either an ApplicationUser or a crowd User is accepted.
     * Any other type, including null, makes getUser throw.
     */
    @Override
    public MutableIssue getIssue(Object user, Long id) {
        return issueService.getIssue(getUser(user), id).getIssue();
    }

    @Override
    public IssueService.CreateValidationResult validateSubTaskCreate(final ApplicationUser user, final Long parentId, final IssueInputParameters issueInputParameters) {
        return issueService.validateSubTaskCreate(getUser(user), parentId, issueInputParameters);
    }

    @Override
    public IssueService.IssueResult create(final ApplicationUser user, final IssueService.CreateValidationResult createValidationResult) {
        return issueService.create(getUser(user), createValidationResult);
    }

    @Override
    public void createIssueLink(final Long sourceId, final Long destinationId, final Long linkTypeId, final Long sequence, final ApplicationUser user) throws CreateException {
        issueLinkManager.createIssueLink(sourceId, destinationId, linkTypeId, sequence, getUser(user));
    }

    @Override
    public IssueService.UpdateValidationResult validateUpdate(final ApplicationUser user, final Long issueId, final IssueInputParameters issueInputParameters) {
        return issueService.validateUpdate(getUser(user), issueId, issueInputParameters);
    }

    @Override
    public IssueService.IssueResult update(final ApplicationUser user, final IssueService.UpdateValidationResult updateValidationResult) {
        return issueService.update(getUser(user), updateValidationResult);
    }

    @Override
    public IssueService.DeleteValidationResult validateDelete(final ApplicationUser user, final Long issueId) {
        return issueService.validateDelete(getUser(user), issueId);
    }

    @Override
    public ErrorCollection delete(final ApplicationUser user, final IssueService.DeleteValidationResult validationResult) {
        return issueService.delete(getUser(user), validationResult);
    }

    @Override
    public IssueService.CreateValidationResult validateCreate(final ApplicationUser user, final IssueInputParameters issueInputParameters) {
        return issueService.validateCreate(getUser(user), issueInputParameters);
    }

    @Override
    public void removeIssueLink(final IssueLink link, final ApplicationUser user) throws RemoveException {
        issueLinkManager.removeIssueLink(link, getUser(user));
    }

    @Override
    public void rankAfter(final ApplicationUser user, final Long defaultRankField, final Issue issue, final Issue issueAfter) {
        rankService.rankAfter(getUser(user), defaultRankField, issue, issueAfter);
    }

    @Override
    public void rankBefore(final ApplicationUser user, final Long defaultRankField, final Issue issue, final Issue issueBefore) {
        rankService.rankBefore(getUser(user), defaultRankField, issue, issueBefore);
    }

    @Override
    public void rankFirst(final ApplicationUser user, final Long defaultRankField, final Issue issue) {
        rankService.rankFirst(getUser(user), defaultRankField, issue);
    }

    @Override
    public void rankLast(final ApplicationUser user, final Long defaultRankField, final Issue issue) {
        rankService.rankLast(getUser(user), defaultRankField, issue);
    }

    @Override
    public VersionService.VersionsResult getVersionsByProject(final ApplicationUser user, final Project project) {
        return versionService.getVersionsByProject(getUser(user), project);
    }

    @Override
    public Query parseQuery(final ApplicationUser user, final String string) {
        return searchService.parseQuery(getUser(user), string).getQuery();
    }

    @Override
    public SearchResults search(final ApplicationUser user, final Query query, final PagerFilter pagerFilter) throws SearchException {
        return searchService.search(getUser(user), query, pagerFilter);
    }

    /**
     * Collects the names of the issue types the field is associated with. A null field gives an
     * empty set. Duplicate names collapse into one entry.
     */
    @Override
    public Collection<? extends String> getIssueTypesForCustomField(CustomField customField) {
        Set<String> types = new HashSet<>();
        if (customField != null) {
            // In this API the associated issue types are GenericValue rows, so each name is read
            // from the "name" column.
            for (GenericValue type: customField.getAssociatedIssueTypes()) {
                if (type == null) break;
                types.add((String) type.get("name"));
            }
            return types;
        } else return types;
    }

    @Override
    public Issue createIssueWParentIds(Issue issue, Long parentEpicId, Long parentStoryId) {
        return new IssueWithParentIds(issue, parentEpicId, parentStoryId);
    }

    /**
     * Jira 6 returns the assignee as a crowd User, so it is wrapped back into the ApplicationUser
     * that the interface declares.
     */
    @Override
    public ApplicationUser getAssigneeUser(Issue issue) {
        return ApplicationUsers.from(issue.getAssigneeUser());
    }

    /**
     * A single license exists here, so the result is one number, for example "500". This differs
     * from the comma-separated list that the Jira 7 adapter returns.
     */
    @Override
    public String getLicenseInfo() {
        return String.valueOf(licenseManager.getLicense().getMaximumNumberOfUsers());
    }

    /**
     * Converts either user type into the crowd User that Jira 6 expects. An ApplicationUser is
     * unwrapped to its directory user, and a User passes through unchanged. Anything else, null
     * included, throws IllegalArgumentException.
     */
    private User getUser(Object user) {
        if (user instanceof ApplicationUser) {
            return ((ApplicationUser) user).getDirectoryUser();
        } else if (user instanceof User) {
            return (User) user;
        } else {
            throw new IllegalArgumentException("Given type of user is not applicable!");
        }
    }

}
