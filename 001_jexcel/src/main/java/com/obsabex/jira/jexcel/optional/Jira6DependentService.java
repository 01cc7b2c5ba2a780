package com.obsabex.jira.jexcel.optional;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayout;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutManager;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.context.QueryContext;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.ApplicationUsers;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.ofbiz.core.entity.GenericValue;

/**
 * Jira 6 implementation of the version dependent service.
 * Converts the given ApplicationUser into the directory User the Jira 6 services expect.
 */
public class Jira6DependentService implements JiraVersionDependentService
{
   private final IssueService issueService;
   private final IssueLinkManager issueLinkManager;
   private final VersionService versionService;
   private final SearchService searchService;
   private final ColumnLayoutManager columnLayoutManager;
   private final FieldManager fieldManager;
   private final LabelManager labelManager;
   private final GroupManager groupManager;
   private final JiraLicenseManager licenseManager;
   private final PermissionManager permissionManager;

   public Jira6DependentService(IssueService issueService, IssueLinkManager issueLinkManager, VersionService versionService, SearchService searchService, ColumnLayoutManager columnLayoutManager, FieldManager fieldManager, LabelManager labelManager, GroupManager groupManager, JiraLicenseManager licenseManager, PermissionManager permissionManager)
   {
      this.issueService = issueService;
      this.issueLinkManager = issueLinkManager;
      this.versionService = versionService;
      this.searchService = searchService;
      this.fieldManager = fieldManager;
      this.columnLayoutManager = columnLayoutManager;
      this.labelManager = labelManager;
      this.groupManager = groupManager;
      this.licenseManager = licenseManager;
      this.permissionManager = permissionManager;
   }

   @Override
   public String getVersion()
   {
      // Identifies this implementation; the Jira 7 one returns "7".
      return "6";
   }

   @Override
   public MutableIssue getIssue(Object user, Long id)
   {
      return issueService.getIssue(getUser(user), id).getIssue();
   }

   @Override
   public MutableIssue getIssue(Object user, String issueKey)
   {
      return issueService.getIssue(getUser(user), issueKey).getIssue();
   }

   @Override
   public IssueService.CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId, IssueInputParameters issueInputParameters)
   {
      return issueService.validateSubTaskCreate(getUser(user), parentId, issueInputParameters);
   }

   @Override
   public IssueService.IssueResult create(ApplicationUser user, IssueService.CreateValidationResult createValidationResult)
   {
      return issueService.create(getUser(user), createValidationResult);
   }

   @Override
   public void createIssueLink(Long sourceId, Long destinationId, Long linkTypeId, Long sequence, ApplicationUser remoteUser) throws CreateException
   {
      issueLinkManager.createIssueLink(sourceId, destinationId, linkTypeId, sequence, getUser(remoteUser));
   }

   @Override
   public IssueService.UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters issueInputParameters)
   {
      return issueService.validateUpdate(getUser(user), issueId, issueInputParameters);
   }

   @Override
   public IssueService.IssueResult update(ApplicationUser user, IssueService.UpdateValidationResult updateValidationResult)
   {
      return issueService.update(getUser(user), updateValidationResult);
   }

   @Override
   public IssueService.IssueResult update(ApplicationUser user, IssueService.UpdateValidationResult updateValidationResult, EventDispatchOption eventDispatchOption, boolean sendMail)
   {
      return issueService.update(getUser(user), updateValidationResult, eventDispatchOption, sendMail);
   }

   @Override
   public void delete(ApplicationUser user, IssueService.DeleteValidationResult deleteValidationResult, EventDispatchOption eventDispatchOption, boolean sendMail)
   {
      issueService.delete(getUser(user), deleteValidationResult, eventDispatchOption, sendMail);
   }

   @Override
   public IssueService.DeleteValidationResult validateDelete(ApplicationUser user, Long issueId)
   {
      return issueService.validateDelete(getUser(user), issueId);
   }

   @Override
   public ErrorCollection delete(ApplicationUser user, IssueService.DeleteValidationResult validationResult)
   {
      return issueService.delete(getUser(user), validationResult);
   }

   @Override
   public IssueService.CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters issueInputParameters)
   {
      return issueService.validateCreate(getUser(user), issueInputParameters);
   }

   @Override
   public void removeIssueLink(IssueLink link, ApplicationUser remoteUser) throws RemoveException
   {
      issueLinkManager.removeIssueLink(link, getUser(remoteUser));
   }

   @Override
   public VersionService.VersionsResult getVersionsByProject(ApplicationUser user, Project project)
   {
      return versionService.getVersionsByProject(getUser(user), project);
   }

   @Override
   public Query parseQuery(ApplicationUser user, String string)
   {
      // Parse errors are discarded; only the query from the ParseResult is returned.
      return searchService.parseQuery(getUser(user), string).getQuery();
   }

   @Override
   public SearchResults search(ApplicationUser user, Query query, PagerFilter pagerFilter) throws SearchException
   {
      return searchService.search(getUser(user), query, pagerFilter);
   }

   @Override
   public MessageSet validateQuery(ApplicationUser user, Query query)
   {
      return searchService.validateQuery(getUser(user), query);
   }

   @Override
   public Set<NavigableField> getAvailableNavigableFields(ApplicationUser user) throws FieldException
   {
      return fieldManager.getAvailableNavigableFields(getUser(user));
   }

   @Override
   public List<ColumnLayoutItem> getDefaultColumnLayout(ApplicationUser user) throws ColumnLayoutException, ColumnLayoutStorageException
   {
      // The layout is fetched for the converted user. The visible items are then filtered with
      // user.getDirectoryUser(), which equals getUser for an ApplicationUser. A null user has
      // already failed in getUser.
      return columnLayoutManager.getDefaultColumnLayout(getUser(user)).getAllVisibleColumnLayoutItems(user.getDirectoryUser());
   }

   @Override
   public List<ColumnLayoutItem> getAllVisibleColumnLayoutItems(ApplicationUser user) throws ColumnLayoutException, ColumnLayoutStorageException
   {
      // Reads the global editable default layout, not the user's own; the user only decides which
      // columns are visible.
      return columnLayoutManager.getEditableDefaultColumnLayout().getAllVisibleColumnLayoutItems(getUser(user));
   }

   @Override
   public void setLabels(ApplicationUser user, Long issueId, Set<String> labels, boolean sendNotification, boolean causeChangeNotification)
   {
      labelManager.setLabels(getUser(user), issueId, labels, sendNotification, causeChangeNotification);
   }

   @Override
   public Collection<String> getGroupNamesForUser(ApplicationUser user)
   {
      return groupManager.getGroupNamesForUser(getUser(user));
   }

   @Override
   public String getLicenseInfo()
   {
      // Returns a single number, the licence's maximum user count, as text. The Jira 7
      // implementation returns "key:limit" pairs instead, so callers must accept both forms.
      return String.valueOf(licenseManager.getLicense().getMaximumNumberOfUsers());
   }

   /**
    * A null field gives an empty set. Names are collected from the "name" attribute of each
    * associated issue-type GenericValue, and the set drops duplicates.
    */
   @Override
   public Collection<? extends String> getIssueTypesForCustomField(CustomField customField)
   {
      Set<String> types = new HashSet<>();

      if (customField != null)
      {
         for (GenericValue type : customField.getAssociatedIssueTypes())
         {
            // A null entry ends the scan: only the names gathered before it are returned.
            if (type == null) return types;
            types.add((String) type.get("name"));
         }
         return types;
      }
      else
         return types;
   }

   @Override
   public ApplicationUser getAssigneeUser(Issue issue)
   {
      // Jira 6 issues return directory Users; they are wrapped so callers see the same type as
      // with Jira 7.
      return ApplicationUsers.from(issue.getAssigneeUser());
   }

   @Override
   public ApplicationUser getReporterUser(Issue issue)
   {
      return ApplicationUsers.from(issue.getReporterUser());
   }

   @Override
   public ApplicationUser getCreatorUser(Issue issue)
   {
      return ApplicationUsers.from(issue.getCreator());
   }

   /**
    * Every service call below, except hasLinkPermission, converts its user here. An
    * ApplicationUser is unwrapped to its directory User, and a directory User passes as is.
    * Anything else, including null, throws IllegalArgumentException before Jira is called.
    */
   private User getUser(Object user)
   {
      if (user instanceof ApplicationUser)
         return ((ApplicationUser) user).getDirectoryUser();
      else if (user instanceof User)
         return (User) user;
      else
         throw new IllegalArgumentException("Given type of user is not applicable!");
   }

   @Override
   public ColumnLayout getColumnLayout(ApplicationUser user, SearchRequest searchRequest) throws ColumnLayoutStorageException
   {
      return columnLayoutManager.getColumnLayout(getUser(user), searchRequest);
   }

   @Override
   public ColumnLayout getColumnLayout(ApplicationUser user) throws ColumnLayoutStorageException
   {
      return columnLayoutManager.getColumnLayout(getUser(user));
   }

   @Override
   public Set<NavigableField> getAvailableNavigableFieldsWithScope(ApplicationUser user) throws FieldException
   {
      return fieldManager.getAvailableNavigableFieldsWithScope(getUser(user));
   }

   @Override
   public Set<NavigableField> getAvailableNavigableFieldsWithScope(ApplicationUser user, QueryContext context) throws FieldException
   {
      return fieldManager.getAvailableNavigableFieldsWithScope(getUser(user), context);
   }

   @Override
   public QueryContext getQueryContext(ApplicationUser user, Query query)
   {
      return searchService.getQueryContext(getUser(user), query);
   }

   @Override
   public boolean hasLinkPermission(Issue issue, ApplicationUser user)
   {
      Project actualProject = issue.getProjectObject();

      // Passes the ApplicationUser straight to the permission manager, without getUser. True only
      // if the issue's project is among all projects where the user may link issues. That list is
      // rebuilt on every call.
      return permissionManager.getProjects(ProjectPermissions.LINK_ISSUES, user).contains(actualProject);
   }
}
