// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.query.clause;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class MultiClause implements Clause {
    private final List<Clause> clauses;

    protected MultiClause(List<Clause> clauses) {
        this.clauses = Collections.unmodifiableList(new ArrayList<Clause>(clauses));
    }

    public List<Clause> getClauses() {
        return clauses;
    }
}
