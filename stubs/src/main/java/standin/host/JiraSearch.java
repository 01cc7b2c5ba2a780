// Part of the stand-in host: JQL search and saved filters of the in-memory Jira.
package standin.host;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.bc.filter.SearchRequestService;
import com.atlassian.jira.bc.issue.search.SearchService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.context.QueryContext;
import com.atlassian.jira.sharing.SharePermission;
import com.atlassian.jira.sharing.SharedEntity.SharePermissions;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters;
import com.atlassian.jira.sharing.search.SharedEntitySearchResult;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.commons.lang.StringUtils;
import standin.host.JiraData.FilterData;
import standin.host.JiraData.User;

/** A signed-in user may browse every issue, an anonymous one none (see JiraUsers: no permission schemes). */
final class JiraSearch implements SearchService, SearchRequestService {
    private final InMemoryJira jira;
    private final JqlSearcher jql;
    /** The saved filters by id, as stored; callers get copies, so only updateFilter changes a filter. */
    private final Map<Long, SearchRequest> filters = new ConcurrentHashMap<Long, SearchRequest>();

    JiraSearch(InMemoryJira jira) {
        this.jira = jira;
        this.jql = new JqlSearcher(jira);
        for (FilterData data : jira.data.filters) {
            SearchRequest filter = new SearchRequest(JqlParser.parse(data.jql), jira.user(data.owner), data.name, data.description, data.id);
            if (data.shared) {
                filter.setPermissions(new SharePermissions(Collections.singleton(new SharePermission("global", null))));
            }
            filters.put(data.id, filter);
        }
    }

    /** The query, or none when the text is not JQL (the parse errors are not kept). */
    public ParseResult parseQuery(ApplicationUser user, String jqlQuery) {
        Query query;
        try {
            query = JqlParser.parse(jqlQuery);
        } catch (IllegalArgumentException e) {
            query = null;
        }
        Query result = query;
        return () -> result;
    }

    /** As Jira, no validation first: clauses that would not validate match nothing. */
    public SearchResults search(ApplicationUser user, Query query, PagerFilter pager) throws SearchException {
        List<Issue> found = new ArrayList<Issue>(user == null ? Collections.<IssueData>emptyList() : jql.search(query, user));
        List<Issue> page = page(found, pager.getStart(), pager.getMax());
        return () -> page;
    }

    public MessageSet validateQuery(ApplicationUser user, Query query) {
        return jql.validate(query, user, true);
    }

    /** Nothing of the context is read: the field lists do not depend on it here. */
    public QueryContext getQueryContext(ApplicationUser user, Query query) {
        return new QueryContext() {
        };
    }

    private SearchRequest copy(SearchRequest filter, ApplicationUser owner, Long id) {
        SearchRequest copy = new SearchRequest(filter.getQuery(), owner, filter.getName(), filter.getDescription(), id);
        copy.setPermissions(filter.getPermissions());
        return copy;
    }

    private SearchRequest copy(SearchRequest stored) {
        return copy(stored, jira.user(stored.getOwnerUserName()), stored.getId());
    }

    private static boolean owns(ApplicationUser user, SearchRequest filter) {
        return user != null && user.getName().equalsIgnoreCase(filter.getOwnerUserName());
    }

    /** Own filters, global shares, and (for signed-in users) shares with a project or a group of theirs. */
    private boolean visible(SearchRequest filter, ApplicationUser user) {
        User known = user == null ? null : jira.user(user.getName());
        for (SharePermission share : filter.getPermissions()) {
            if (share.getType().equals("global") || known != null && (!share.getType().equals("group") || known.groups.contains(share.getParam1()))) {
                return true;
            }
        }
        return owns(user, filter);
    }

    /** As Jira: the owner is the signed-in user; no filter without a user, a query, a name, or with a name the owner already uses. */
    public synchronized SearchRequest createFilter(JiraServiceContext serviceCtx, SearchRequest request, boolean isFavourite) {
        ApplicationUser owner = serviceCtx.getLoggedInApplicationUser();
        if (owner == null || request.getQuery() == null || StringUtils.isBlank(request.getName())) {
            return null;
        }
        for (SearchRequest filter : filters.values()) {
            if (owns(owner, filter) && filter.getName().equalsIgnoreCase(request.getName())) {
                return null;
            }
        }
        SearchRequest stored = copy(request, jira.user(owner.getName()), jira.nextId());
        filters.put(stored.getId(), stored);
        return copy(stored);
    }

    /** Only the owner may change a filter. */
    public SearchRequest updateFilter(JiraServiceContext serviceCtx, SearchRequest request) {
        SearchRequest stored = request.getId() == null ? null : filters.get(request.getId());
        if (stored == null || !owns(serviceCtx.getLoggedInApplicationUser(), stored)) {
            return null;
        }
        stored = copy(request, jira.user(stored.getOwnerUserName()), stored.getId());
        filters.put(stored.getId(), stored);
        return copy(stored);
    }

    public SearchRequest getFilter(JiraServiceContext serviceCtx, Long filterId) {
        SearchRequest stored = filterId == null ? null : filters.get(filterId);
        return stored == null || !visible(stored, serviceCtx.getLoggedInApplicationUser()) ? null : copy(stored);
    }

    /** The filters the user may see, by words of the name and description, owner; sorted by name; one page. */
    public SharedEntitySearchResult<SearchRequest> search(JiraServiceContext serviceCtx, SharedEntitySearchParameters searchParameters,
            int pagePosition, int pageWidth) {
        List<SearchRequest> found = new ArrayList<SearchRequest>();
        for (SearchRequest filter : filters.values()) {
            boolean all = searchParameters.getTextSearchMode() == SharedEntitySearchParameters.TextSearchMode.AND;
            if (visible(filter, serviceCtx.getLoggedInApplicationUser()) && words(filter.getName(), searchParameters.getName(), all)
                    && words(filter.getDescription(), searchParameters.getDescription(), all)
                    && (searchParameters.getUserName() == null || searchParameters.getUserName().equalsIgnoreCase(filter.getOwnerUserName()))) {
                found.add(copy(filter));
            }
        }
        Comparator<SearchRequest> byName = Comparator.comparing((SearchRequest f) -> f.getName().toLowerCase(Locale.ENGLISH)).thenComparing(SearchRequest::getId);
        found.sort(searchParameters.isAscendingSort() ? byName : byName.reversed());
        List<SearchRequest> page = page(found, (long) pagePosition * pageWidth, pageWidth);
        return () -> page;
    }

    /** The entries from the given one on, at most max of them. */
    private static <T> List<T> page(List<T> all, long from, long max) {
        return all.subList((int) Math.min(from, all.size()), (int) Math.min(from + max, all.size()));
    }

    /** The text holds all (or any) of the words; no words: any text. */
    private static boolean words(String text, String query, boolean all) {
        if (StringUtils.isBlank(query)) {
            return true;
        }
        String lower = String.valueOf(text).toLowerCase(Locale.ENGLISH);
        for (String word : query.toLowerCase(Locale.ENGLISH).trim().split("\\s+")) {
            if (lower.contains(word) != all) {
                return !all;
            }
        }
        return all;
    }
}
