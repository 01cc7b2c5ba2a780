/*
 * Declares the Jira operations the plugin reaches through one indirection: issue lookup, create,
 * update and delete, issue links, JQL parsing and search, column layouts, navigable fields,
 * labels, group names, project versions, license info and link permission. Issue changes follow
 * Jira's IssueService two-step pattern: validateCreate, validateSubTaskCreate, validateUpdate or
 * validateDelete builds a validation result, and that result is then passed to create, update or
 * delete. Searches go from a JQL string through parseQuery, then validateQuery and search.
 * getQueryContext turns a Query into the context used by the scoped navigable-field lookup.
 */
package com.obsabex.jira.jexcel.optional;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayout;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.context.QueryContext;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Operations whose Jira calls are made by the one implementation, Jira7DependentService. Get an
 * instance through JiraVersionDependentServiceAccessor, which always builds that implementation.
 */
public interface JiraVersionDependentService {
    String getVersion();

    /**
     * The two overloads look an issue up by numeric id or by key; user is typed Object, so which
     * user types are accepted is left to the implementation.
     */
    MutableIssue getIssue(Object user, Long id);

    MutableIssue getIssue(Object user, String key);

    /**
     * The returned result is meant for create; under IssueService's pattern only a result whose
     * isValid() is true should be executed.
     */
    IssueService.CreateValidationResult validateSubTaskCreate(ApplicationUser resolvedJiraUser, Long jiraIssueId, IssueInputParameters issueInputParameters);

    /**
     * Accepts a result from validateCreate or validateSubTaskCreate.
     */
    IssueService.IssueResult create(ApplicationUser resolvedJiraUser, IssueService.CreateValidationResult validationResult);

    /**
     * Links two existing issues, given by id, using the link type id and sequence; a failure
     * surfaces as the checked CreateException.
     */
    void createIssueLink(Long createdIssueId, Long remoteIssueId, Long linkTypeId, Long sequence, final ApplicationUser resolvedJiraUser) throws CreateException;

    IssueService.UpdateValidationResult validateUpdate(ApplicationUser resolvedJiraUser, Long currentJiraIssueId, IssueInputParameters currIssueInputParameters);


    /**
     * Short form of the next overload, with no explicit event dispatch option or mail flag.
     */
    IssueService.IssueResult update(ApplicationUser resolvedJiraUser, IssueService.UpdateValidationResult updateValidationResult);

    IssueService.IssueResult update(ApplicationUser resolvedJiraUser, IssueService.UpdateValidationResult updateValidationResult, EventDispatchOption eventDispatchOption, boolean sendMail);


    /**
     * Unlike the two-argument delete below, this overload returns nothing, so errors are not
     * handed back as an ErrorCollection.
     */
    void delete(ApplicationUser resolvedJiraUser, IssueService.DeleteValidationResult deleteValidationResult, EventDispatchOption eventDispatchOption, boolean sendMail);

    IssueService.DeleteValidationResult validateDelete(ApplicationUser resolvedJiraUser, Long currentJiraIssueId);

    ErrorCollection delete(ApplicationUser resolvedJiraUser, IssueService.DeleteValidationResult deleteValidationResult);

    IssueService.CreateValidationResult validateCreate(ApplicationUser resolvedJiraUser, IssueInputParameters issueInputParameters);

    void removeIssueLink(IssueLink issueLink, ApplicationUser resolvedJiraUser) throws RemoveException;

    VersionService.VersionsResult getVersionsByProject(ApplicationUser user, Project project);


    /**
     * First step of a search: turns a JQL string into a Query for validateQuery, search and
     * getQueryContext.
     */
    Query parseQuery(ApplicationUser user, String s);

    /**
     * pagerFilter bounds which slice of the matches is returned.
     */
    SearchResults search(ApplicationUser userByName, Query query, PagerFilter pagerFilter) throws SearchException;

    MessageSet validateQuery(ApplicationUser userByName, Query query);

    Collection<? extends String> getIssueTypesForCustomField(CustomField cf);

    ApplicationUser getAssigneeUser(Issue issue);

    ApplicationUser getReporterUser(Issue issue);

    ApplicationUser getCreatorUser(Issue issue);

    Set<NavigableField> getAvailableNavigableFields(ApplicationUser user) throws FieldException;

    List<ColumnLayoutItem> getDefaultColumnLayout(ApplicationUser user) throws ColumnLayoutException, ColumnLayoutStorageException;

    List<ColumnLayoutItem> getAllVisibleColumnLayoutItems(ApplicationUser user) throws ColumnLayoutException, ColumnLayoutStorageException;

    void setLabels(ApplicationUser user, Long issueId, Set<String> labels, boolean sendNotification, boolean causeChangeNotification);

    Collection<String> getGroupNamesForUser(ApplicationUser user);

    ColumnLayout getColumnLayout(ApplicationUser user, SearchRequest searchRequest) throws ColumnLayoutStorageException;

    ColumnLayout getColumnLayout(ApplicationUser user) throws ColumnLayoutStorageException;

    Set<NavigableField> getAvailableNavigableFieldsWithScope(ApplicationUser user) throws FieldException;

    /**
     * Scoped variant that takes an explicit QueryContext, such as one built by getQueryContext.
     */
    Set<NavigableField> getAvailableNavigableFieldsWithScope(ApplicationUser user, QueryContext queryContext) throws FieldException;

    QueryContext getQueryContext(ApplicationUser user, Query query);

    String getLicenseInfo();

    boolean hasLinkPermission(Issue issue, ApplicationUser user);
}
