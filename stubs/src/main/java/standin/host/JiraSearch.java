// Part of the stand-in host: JQL search and saved filters of the in-memory Jira.
package standin.host;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.context.QueryContext;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

final class JiraSearch implements SearchService, SearchRequestService {
    private final InMemoryJira jira;

    JiraSearch(InMemoryJira jira) {
        this.jira = jira;
    }

    private static UnsupportedOperationException later() {
        return new UnsupportedOperationException("not in the stand-in yet");
    }

    public ParseResult parseQuery(ApplicationUser user, String jqlQuery) {
        throw later();
    }

    public SearchResults search(ApplicationUser user, Query query, PagerFilter pager) throws SearchException {
        throw later();
    }

    public MessageSet validateQuery(ApplicationUser user, Query query) {
        throw later();
    }

    public QueryContext getQueryContext(ApplicationUser user, Query query) {
        throw later();
    }

    public SearchRequest createFilter(JiraServiceContext serviceCtx, SearchRequest request, boolean isFavourite) {
        throw later();
    }

    public SearchRequest updateFilter(JiraServiceContext serviceCtx, SearchRequest request) {
        throw later();
    }

    public SearchRequest getFilter(JiraServiceContext serviceCtx, Long filterId) {
        throw later();
    }

    public SharedEntitySearchResult<SearchRequest> search(JiraServiceContext serviceCtx, SharedEntitySearchParameters searchParameters,
            int pagePosition, int pageWidth) {
        throw later();
    }
}
