// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.query.order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class OrderByImpl implements OrderBy {
    private final List<SearchSort> searchSorts;

    public OrderByImpl(SearchSort... searchSorts) {
        this(Arrays.asList(searchSorts));
    }

    public OrderByImpl(List<SearchSort> searchSorts) {
        this.searchSorts = Collections.unmodifiableList(new ArrayList<SearchSort>(searchSorts));
    }

    public List<SearchSort> getSearchSorts() {
        return searchSorts;
    }
}
