// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.sharing.search;

import java.util.List;

public interface SharedEntitySearchResult<T> {
    List<T> getResults();
}
