/*
 * Turns a workbook's project list or a given JQL string into a saved Jira filter, shares it with
 * everyone, and converts Jira search requests into plugin Filter objects with their columns. Both
 * create methods follow the same order: parse the query through the version-dependent service,
 * create the filter, share it through an update, then populate the result. Loading by id goes
 * through the same populate step. Listing fetches every filter the user can use, sorted by name,
 * and tags each one as own, shared or other.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.JiraServiceContextImpl;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.FieldManager;
import com.atlassian.jira.issue.fields.NavigableField;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutItem;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.sharing.SharePermissionUtils;
import com.atlassian.jira.sharing.SharedEntityColumn;
import com.atlassian.jira.sharing.search.SharedEntitySearchContext;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchParametersBuilder;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.query.Query;
import com.obsabex.jira.jexcel.exception.ValidationException;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentService;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentServiceAccessor;
import com.obsabex.jira.jexcel.pojo.ColumnConstant;
import com.obsabex.jira.jexcel.pojo.Filter;
import com.obsabex.jira.jexcel.pojo.FilterDomain;
import com.obsabex.jira.jexcel.pojo.WorkbookData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FilterServiceImpl implements FilterService {
	
	private final SearchRequestService searchRequestService;
	private final FieldManager fieldManager;
	/**
	 * Taken once from the accessor in the constructor; used to parse JQL and to read the user's
	 * visible column layout.
	 */
	private final JiraVersionDependentService versionDependentService;
	private final ColumnService columnsService;
	private final ColumnConstant columnConstant;
	
	public FilterServiceImpl(SearchRequestService searchRequestService, FieldManager fieldManager, JiraVersionDependentServiceAccessor versionDependentServiceAccessor, 
			ColumnService columnsService, ColumnConstant columnConstant) {
		this.searchRequestService = searchRequestService;
		this.fieldManager = fieldManager;
		this.versionDependentService = versionDependentServiceAccessor.getJiraVersionDependentService();
		this.columnsService = columnsService;
		this.columnConstant = columnConstant;
	}
	
	/**
	 * Creates a new filter. Filters are always created shared between all users.
	 * @throws ColumnLayoutException 
	 * @throws ColumnLayoutStorageException 
	 */
	@Override
	public Filter createFilter(ApplicationUser user, WorkbookData data) throws ColumnLayoutStorageException, ColumnLayoutException {
		// Each project name is wrapped in double quotes and followed by a comma, so projects A and
		// B give project in ("A","B", at this point.
		StringBuilder jqlBuilder = new StringBuilder("project in (");
		for (String project : data.getProjects()) {
			jqlBuilder.append("\""+project+"\",");
		}
		// The regex ,$ removes only the trailing comma before the parenthesis is closed, turning
		// the example into project in ("A","B"); with no projects the text is project in ().
		Query query = versionDependentService.parseQuery(user, jqlBuilder.toString().replaceAll(",$", "")+")");
		SearchRequest searchRequest = new SearchRequest(query, user, data.getName(),"");
		JiraServiceContext ctx = new JiraServiceContextImpl(user);
		// The true flag marks the new filter as a favourite of the creating user.
		SearchRequest filter = searchRequestService.createFilter(ctx, searchRequest, true);
		// A null filter or one without a query ends in a ValidationException naming the query and
		// workbook name, before any sharing is tried; sharing comes after creation because it
		// updates the stored filter.
		if (filter != null && filter.getQuery() != null) {
			shareFilter(filter, ctx);
			return populateFilterFromSource(user,filter);
		} else {
			throw new ValidationException("Cannot create filter with query: "+query.getQueryString()+" and name: "+data.getName());
		}
	}
	
	/**
	 * Creates a new filter. Filters are always created shared between all users.
	 * @throws ColumnLayoutException 
	 * @throws ColumnLayoutStorageException 
	 */
	@Override
	public Filter createFilterFromQuery(ApplicationUser user, WorkbookData data, String querySource) throws ColumnLayoutStorageException, ColumnLayoutException {
		// The caller's JQL is parsed as given; the name, empty description and owner are set as in
		// createFilter.
		Query query = versionDependentService.parseQuery(user, querySource);
		SearchRequest searchRequest = new SearchRequest(query, user, data.getName(),"");
		JiraServiceContext ctx = new JiraServiceContextImpl(user);
		SearchRequest filter = searchRequestService.createFilter(ctx, searchRequest, true);
		if (filter == null) {
			throw new ValidationException("Cannot create filter with query: "+query.getQueryString()+" and name: "+data.getName());
		}
		shareFilter(filter, ctx);
		return populateFilterFromSource(user, filter);
	}

	/**
	 * Replaces the filter's share permissions with one global share and saves them with
	 * updateFilter; a JSONException from parsing the permission text becomes a ValidationException
	 * naming the filter.
	 */
	private void shareFilter(SearchRequest filter, JiraServiceContext ctx) {
		try {
			filter.setPermissions(SharePermissionUtils.fromJsonArrayString("[{type:global}]"));
			searchRequestService.updateFilter(ctx, filter);
		} catch (JSONException e) {
			throw new ValidationException("Cannot share filter: "+filter.getName());
		}
	}

	@Override
	public List<Filter> findFilters(ApplicationUser user) throws ColumnLayoutStorageException, ColumnLayoutException {
		List<Filter> result = new ArrayList<Filter>();
		JiraServiceContext jsc = new JiraServiceContextImpl(user);
		// Searches filters in use context with every other criterion left null, sorted by name
		// ascending.
		SharedEntitySearchParameters searchParams = new SharedEntitySearchParametersBuilder()
				.setEntitySearchContext(SharedEntitySearchContext.USE).setName(null).setDescription(null)
				.setFavourite(null).setSortColumn(SharedEntityColumn.NAME, true).setUserName(null)
				.setShareTypeParameter(null).setTextSearchMode(null).toSearchParameters();
		// Offset 0 with Integer.MAX_VALUE as page size returns all matches in one result.
		SharedEntitySearchResult<SearchRequest> filtersResult = searchRequestService.search(jsc, searchParams, 0, Integer.MAX_VALUE);
		List<SearchRequest> filters = filtersResult.getResults();
		for(SearchRequest filter : filters) {
			Filter f = new Filter();
			f.setName(filter.getName());
			f.setId(filter.getId());
			// Ownership is decided by comparing the owner user name with the user's name. For
			// other filters a second getFilter call under the same context gives SHARED when it
			// returns a filter and OTHER when it returns null.
			if (filter.getOwnerUserName().equals(user.getName())) {
				f.setFilterDomain(FilterDomain.OWN);
			} else if (searchRequestService.getFilter(jsc, filter.getId()) != null) {
				f.setFilterDomain(FilterDomain.SHARED);
			} else {
				f.setFilterDomain(FilterDomain.OTHER);
			}
			result.add(f);
		}
		return result;
	}

	@Override
	public Filter findFilterById(ApplicationUser remoteUser, Long filterId) throws ColumnLayoutStorageException, ColumnLayoutException {
		// When getFilter returns null, populateFilterFromSource returns null as well, so callers
		// must handle a null Filter.
		SearchRequest sr = searchRequestService.getFilter(new JiraServiceContextImpl(remoteUser), filterId);
		return populateFilterFromSource(remoteUser, sr);
	}

	private Filter populateFilterFromSource(ApplicationUser user, SearchRequest request) throws ColumnLayoutStorageException, ColumnLayoutException {
		if (request == null)
			return null;
		Filter filter = new Filter();
		filter.setDescription(request.getDescription());
		filter.setId(request.getId());
		filter.setName(request.getName());
		filter.setOwnerUserName(request.getOwnerUserName());
		// A query whose string is null aborts with a ValidationException carrying this message
		// key; a request without any query leaves the query string unset.
		if (request.getQuery() != null) {
			String queryString = request.getQuery().getQueryString();
			if (queryString == null) {
				throw new ValidationException("com.obsabex.jira.jexcel.noPermissionForSomeProjects.body");
			}
			filter.setQueryString(queryString);
		}
		filter.setQuery(request.getQuery());
		// Counts columns already added, so the ever-present columns appended later continue the
		// numbering: with five visible layout columns the first appended one gets position 5.
		int position = 0;
		Set<String> fieldsAdded = new HashSet<String>();
		// Visible layout columns come first, in the order the service returns them, and their
		// heading keys are recorded so the second loop can skip them.
		for (ColumnLayoutItem item : versionDependentService.getAllVisibleColumnLayoutItems(user)) {
			filter.getColumns().add(columnsService.createColumn(item, filter));
			fieldsAdded.add(item.getColumnHeadingKey());
			position++;
		}
		try {
			for (NavigableField field : fieldManager.getAllAvailableNavigableFields()) {
				// Only fields listed as ever-present whose heading key is not yet present are
				// appended, so no heading key appears twice.
				if (columnConstant.getEverPresentColumns().contains(field.getColumnHeadingKey()) && !fieldsAdded.contains(field.getColumnHeadingKey())) {
					filter.getColumns().add(columnsService.createColumn(field, position, false));
					fieldsAdded.add(field.getColumnHeadingKey());
					position++;
				}
			}
		} catch (FieldException e) {
			throw new ValidationException("An exception occured: "+e.getMessage());
		}
		return filter;
	}
}
