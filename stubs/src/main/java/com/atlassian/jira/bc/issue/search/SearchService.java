// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.bc.issue.search;

import com.atlassian.jira.issue.search.SearchException;
import com.atlassian.jira.issue.search.SearchResults;
import com.atlassian.jira.jql.context.QueryContext;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.jira.web.bean.PagerFilter;
import com.atlassian.query.Query;

/**
 * Declares the JQL calls the plugins make: parse, validate, search a page and get a query's
 * context.
 */
public interface SearchService {
    ParseResult parseQuery(ApplicationUser user, String jqlQuery);
    SearchResults search(ApplicationUser user, Query query, PagerFilter pager) throws SearchException;
    MessageSet validateQuery(ApplicationUser user, Query query);
    QueryContext getQueryContext(ApplicationUser user, Query query);

    interface ParseResult {
        Query getQuery();
    }
}
