// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.query;

import com.atlassian.query.clause.Clause;
import com.atlassian.query.order.OrderBy;

public interface Query {
    Clause getWhereClause();
    OrderBy getOrderByClause();
    String getQueryString();
}
