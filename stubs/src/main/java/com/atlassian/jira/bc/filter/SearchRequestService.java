// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;

/**
 * Declares the saved-filter calls the plugins make: create, update, fetch by id and paged search.
 */
public interface SearchRequestService {
    SearchRequest createFilter(JiraServiceContext serviceCtx, SearchRequest request, boolean isFavourite);
    SearchRequest updateFilter(JiraServiceContext serviceCtx, SearchRequest request);
    SearchRequest getFilter(JiraServiceContext serviceCtx, Long filterId);
    SharedEntitySearchResult<SearchRequest> search(JiraServiceContext serviceCtx, SharedEntitySearchParameters searchParameters, int pagePosition, int pageWidth);
}
