// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.query.clause;

import java.util.Collections;
import java.util.List;

public class NotClause implements Clause {
    private final Clause subClause;

    public NotClause(Clause subClause) {
        this.subClause = subClause;
    }

    public List<Clause> getClauses() {
        return Collections.singletonList(subClause);
    }
}
