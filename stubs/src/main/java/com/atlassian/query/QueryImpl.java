// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.OrderByImpl;

public class QueryImpl implements Query {
    private final Clause whereClause;
    private final OrderBy orderBy;
    private final String queryString;

    public QueryImpl(Clause whereClause) {
        this(whereClause, new OrderByImpl(), null);
    }

    public QueryImpl(Clause whereClause, OrderBy orderBy, String queryString) {
        this.whereClause = whereClause;
        this.orderBy = orderBy;
        this.queryString = queryString;
    }

    public Clause getWhereClause() {
        return whereClause;
    }

    public OrderBy getOrderByClause() {
        return orderBy;
    }

    public String getQueryString() {
        return queryString;
    }
}
