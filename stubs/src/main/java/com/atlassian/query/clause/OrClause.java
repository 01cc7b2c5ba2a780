// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.query.clause;

import java.util.List;

public class OrClause extends MultiClause {
    public OrClause(List<Clause> clauses) {
        super(clauses);
    }
}
