// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;

public class JqlQueryBuilder {
    private JqlQueryBuilder() {
    }

    public static JqlClauseBuilder newClauseBuilder() {
        return new JqlClauseBuilder();
    }

    public static JqlClauseBuilder newClauseBuilder(Query query) {
        JqlClauseBuilder builder = new JqlClauseBuilder();
        if (query != null && query.getWhereClause() != null) {
            builder.addClause(query.getWhereClause());
        }
        return builder;
    }

    public static JqlOrderByBuilder newOrderByBuilder(Query query) {
        JqlOrderByBuilder builder = new JqlOrderByBuilder();
        if (query != null && query.getOrderByClause() != null) {
            builder.addAll(query.getOrderByClause().getSearchSorts());
        }
        return builder;
    }
}
