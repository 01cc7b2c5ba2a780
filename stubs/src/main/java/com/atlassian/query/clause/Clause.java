// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.query.clause;

import java.util.List;

public interface Clause {
    List<Clause> getClauses();
}
