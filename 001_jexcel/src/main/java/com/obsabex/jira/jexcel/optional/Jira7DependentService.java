/*
 * Adapts the plugin's version-neutral service interface to the Jira 7 APIs by forwarding each call
 * to an injected Jira service or manager, passing ApplicationUser straight through. Most methods
 * are single delegations. A few reshape results: they unwrap the issue or query from a result
 * object, build a set of issue-type names, or join licence limits into one string. Only
 * hasLinkPermission checks permissions here. The only state is the final injected collaborators,
 * so calls need no particular order beyond Jira's own validate-then-act contract.
 */
package com.obsabex.jira.jexcel.optional;

import com.atlassian.application.api.ApplicationKey;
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
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.label.LabelManager;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.context.QueryContext;
import com.atlassian.jira.license.JiraLicenseManager;
import com.atlassian.jira.license.LicenseDetails;
import com.atlassian.jira.permission.ProjectPermissions;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.groups.GroupManager;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starting from this version service methods take ApplicationUser as argument
 * instead of User.
 */
public class Jira7DependentService implements JiraVersionDependentService
{

   /**
    * Set once in the constructor and never reassigned; there are no null checks, so a missing
    * collaborator only fails when a method that uses it runs.
    */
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

   private static final Logger LOG = LoggerFactory.getLogger(Jira7DependentService.class);



   public Jira7DependentService(IssueService issueService, IssueLinkManager issueLinkManager, VersionService versionService, SearchService searchService, ColumnLayoutManager columnLayoutManager, FieldManager fieldManager, LabelManager labelManager, GroupManager groupManager, JiraLicenseManager licenseManager, PermissionManager permissionManager)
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
      // Fixed label for this implementation, independent of the running Jira build.
      return "7";
   }

   @Override
   public MutableIssue getIssue(Object user, Long id)
   {
      // Casts directly, so only an ApplicationUser (or null) is accepted. A directory User throws
      // ClassCastException here. Errors in the IssueResult are dropped.
      return issueService.getIssue((ApplicationUser)user, id).getIssue();
   }

   @Override
   public MutableIssue getIssue(Object user, String issueKey)
   {
      // Uses the same cast as the id overload; only the issue is returned, and the result's error
      // collection is dropped.
      return issueService.getIssue((ApplicationUser)user, issueKey).getIssue();
   }

   @Override
   public IssueService.CreateValidationResult validateSubTaskCreate(ApplicationUser user, Long parentId, IssueInputParameters issueInputParameters)
   {
      // Jira's contract applies: the CreateValidationResult from here, or from validateCreate, is
      // what create must receive.
      return issueService.validateSubTaskCreate(user, parentId, issueInputParameters);
   }

   @Override
   public IssueService.IssueResult create(ApplicationUser user, IssueService.CreateValidationResult createValidationResult)
   {
      // Pass the result of validateCreate or validateSubTaskCreate; the returned IssueResult
      // carries any errors.
      return issueService.create(user, createValidationResult);
   }

   @Override
   public IssueService.UpdateValidationResult validateUpdate(ApplicationUser user, Long issueId, IssueInputParameters issueInputParameters)
   {
      return issueService.validateUpdate(user, issueId, issueInputParameters);
   }

   @Override
   public IssueService.IssueResult update(ApplicationUser user, IssueService.UpdateValidationResult updateValidationResult)
   {
      // Pass the UpdateValidationResult from validateUpdate for the same issue and user.
      return issueService.update(user, updateValidationResult);
   }

   @Override
   public IssueService.DeleteValidationResult validateDelete(ApplicationUser user, Long issueId)
   {
      return issueService.validateDelete(user,issueId);
   }

   @Override
   public ErrorCollection delete(ApplicationUser user, IssueService.DeleteValidationResult validationResult)
   {
      // Pass the result of validateDelete; unlike the four-argument overload below, this returns
      // the error collection.
      return issueService.delete(user, validationResult);
   }

   @Override
   public void createIssueLink(Long sourceId, Long destinationId, Long linkTypeId, Long sequence, ApplicationUser remoteUser) throws CreateException
   {
      // The sequence and user go straight to the link manager, and a CreateException from it
      // propagates to the caller.
      issueLinkManager.createIssueLink(sourceId, destinationId, linkTypeId, sequence, remoteUser);
   }

   @Override
   public IssueService.CreateValidationResult validateCreate(ApplicationUser user, IssueInputParameters issueInputParameters)
   {
      return issueService.validateCreate(user, issueInputParameters);
   }

   @Override
   public void removeIssueLink(IssueLink link, ApplicationUser remoteUser) throws RemoveException
   {
      issueLinkManager.removeIssueLink(link, remoteUser);
   }

   @Override
   public VersionService.VersionsResult getVersionsByProject(ApplicationUser user, Project project)
   {
      return versionService.getVersionsByProject(user, project);
   }

   @Override
   public Query parseQuery(ApplicationUser user, String string)
   {
      // Only the parsed query is returned; the parse result's error messages are neither checked
      // nor passed back.
      return searchService.parseQuery(user, string).getQuery();
   }

   @Override
   public SearchResults search(ApplicationUser user, Query query, PagerFilter pagerFilter) throws SearchException
   {
      // The pager filter sets which page and how many hits are returned.
      return searchService.search(user, query, pagerFilter);
   }

   @Override
   public MessageSet validateQuery(ApplicationUser user, Query query)
   {
      return searchService.validateQuery(user, query);
   }

   @Override
   public Collection<? extends String> getIssueTypesForCustomField(CustomField customField)
   {
      // A HashSet, so two associated issue types with the same name produce one entry, and
      // iteration order is not kept.
      Set<String> types = new HashSet<>();

      if (customField != null)
      {
         for (IssueType type : customField.getAssociatedIssueTypes())
         {
            // A null entry (the global context) is skipped. A null field gives an empty set.
            if (type == null) continue;
            types.add(type.getName());
         }
         return types;
      }
      else
         return types;
   }

   @Override
   public ApplicationUser getAssigneeUser(Issue issue)
   {
      return issue.getAssigneeUser();
   }

   @Override
   public ApplicationUser getReporterUser(Issue issue)
   {
      return issue.getReporterUser();
   }

   @Override
   public ApplicationUser getCreatorUser(Issue issue)
   {
      return issue.getCreator();
   }

   @Override
   public IssueService.IssueResult update(ApplicationUser user, IssueService.UpdateValidationResult updateValidationResult, EventDispatchOption eventDispatchOption, boolean sendMail)
   {
      // This overload lets the caller choose the event dispatch and whether mail is sent.
      return issueService.update(user, updateValidationResult, eventDispatchOption, sendMail);
   }

   @Override
   public void delete(ApplicationUser user, IssueService.DeleteValidationResult deleteValidationResult, EventDispatchOption eventDispatchOption, boolean sendMail)
   {
      // Any result of the delete call is discarded, so failures surface only through exceptions.
      issueService.delete(user, deleteValidationResult, eventDispatchOption, sendMail);
   }

   @Override
   public Set<NavigableField> getAvailableNavigableFields(ApplicationUser user) throws FieldException
   {
      return fieldManager.getAvailableNavigableFields(user);
   }

   @Override
   public List<ColumnLayoutItem> getDefaultColumnLayout(ApplicationUser user) throws ColumnLayoutException, ColumnLayoutStorageException
   {
      // Takes the user's own default layout, then keeps the columns visible to that user.
      return columnLayoutManager.getDefaultColumnLayout(user).getAllVisibleColumnLayoutItems(user);
   }

   @Override
   public List<ColumnLayoutItem> getAllVisibleColumnLayoutItems(ApplicationUser user) throws ColumnLayoutException, ColumnLayoutStorageException
   {
      // Starts from the editable system default layout rather than the user's, then filters to the
      // columns visible to the user.
      return columnLayoutManager.getEditableDefaultColumnLayout().getAllVisibleColumnLayoutItems(user);
   }

   @Override
   public void setLabels(ApplicationUser user, Long issueId, Set<String> labels, boolean sendNotification, boolean causeChangeNotification)
   {
      // Sets the issue's labels to the given set; both notification flags are forwarded unchanged.
      labelManager.setLabels(user, issueId, labels, sendNotification, causeChangeNotification);
   }

   @Override
   public Collection<String> getGroupNamesForUser(ApplicationUser user)
   {
      // A NullPointerException from the group manager is logged and null is returned. Callers must
      // handle a null collection here.
      try
      {
         return groupManager.getGroupNamesForUser(user);
      }
      catch (NullPointerException e){
         LOG.error("An error occured: ", e);
      }

      return null;
   }

   @Override
   public String getLicenseInfo()
   {
      // Despite the name, this builds "key:limit" pairs for every licensed application.
      StringBuilder maximumNumberOfUsers = new StringBuilder();
      // Example: one licence with keyA limited to 50 and keyB limited to 10 builds
      // "keyA:50,keyB:10,".
      for (LicenseDetails ld : licenseManager.getLicenses())
      {
         for(ApplicationKey key : ld.getLicensedApplications().getKeys())
         {
            maximumNumberOfUsers.append(key).append(":").append(ld.getLicensedApplications().getUserLimit(key)).append(",");
         }
      }
      // The regex removes only the final trailing comma, giving "keyA:50,keyB:10"; with no
      // licences the result is the empty string.
      return maximumNumberOfUsers.toString().replaceAll(",$", "");
   }

   @Override
   public ColumnLayout getColumnLayout(ApplicationUser user, SearchRequest searchRequest) throws ColumnLayoutStorageException
   {
      // The layout is resolved for this search request and user, not only the user.
      return columnLayoutManager.getColumnLayout(user, searchRequest);
   }

   @Override
   public ColumnLayout getColumnLayout(ApplicationUser user) throws ColumnLayoutStorageException
   {
      return columnLayoutManager.getColumnLayout(user);
   }

   @Override
   public Set<NavigableField> getAvailableNavigableFieldsWithScope(ApplicationUser user) throws FieldException
   {
      // This returns the fields the user may navigate, limited by field scope.
      return fieldManager.getAvailableNavigableFieldsWithScope(user);
   }

   @Override
   public Set<NavigableField> getAvailableNavigableFieldsWithScope(ApplicationUser user, QueryContext context) throws FieldException
   {
      // The query context, for example from getQueryContext, narrows the scope to the projects and
      // issue types the query covers.
      return fieldManager.getAvailableNavigableFieldsWithScope(user, context);
   }

   @Override
   public QueryContext getQueryContext(ApplicationUser user, Query query)
   {
      // The result can be passed to the two-argument getAvailableNavigableFieldsWithScope.
      return searchService.getQueryContext(user, query);
   }

   @Override
   public boolean hasLinkPermission(Issue issue, ApplicationUser user)
   {
      // A null issue throws NullPointerException here.
      Project actualProject = issue.getProjectObject();

      // Loads every project where the user holds LINK_ISSUES, then tests membership with Project
      // equality, so the cost grows with the number of projects.
      return permissionManager.getProjects(ProjectPermissions.LINK_ISSUES, user).contains(actualProject);
   }
}
