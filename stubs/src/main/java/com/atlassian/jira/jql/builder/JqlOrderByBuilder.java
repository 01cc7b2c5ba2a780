// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.order.OrderBy;
import com.atlassian.query.order.OrderByImpl;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;
import java.util.ArrayList;
import java.util.List;

public class JqlOrderByBuilder {
    private final List<SearchSort> sorts = new ArrayList<SearchSort>();

    JqlOrderByBuilder() {
    }

    void addAll(List<SearchSort> searchSorts) {
        sorts.addAll(searchSorts);
    }

    public JqlOrderByBuilder addSortForFieldName(String fieldName, SortOrder order, boolean makePrimarySort) {
        SearchSort sort = new SearchSort(fieldName, order);
        if (makePrimarySort) {
            sorts.add(0, sort);
        } else {
            sorts.add(sort);
        }
        return this;
    }

    public OrderBy buildOrderBy() {
        return new OrderByImpl(sorts);
    }
}
