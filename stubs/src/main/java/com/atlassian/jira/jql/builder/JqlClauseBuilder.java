// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.jql.builder;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

// AND binds tighter than OR; sub()/endsub() open and close a parenthesised group.
public class JqlClauseBuilder {
    private final LinkedList<Group> groups = new LinkedList<Group>();

    JqlClauseBuilder() {
        groups.push(new Group());
    }

    public JqlClauseBuilder and() {
        groups.peek().or = false;
        return this;
    }

    public JqlClauseBuilder or() {
        groups.peek().or = true;
        return this;
    }

    public JqlClauseBuilder sub() {
        groups.push(new Group());
        return this;
    }

    public JqlClauseBuilder endsub() {
        Clause clause = groups.pop().build();
        return clause == null ? this : addClause(clause);
    }

    public JqlClauseBuilder addClause(Clause clause) {
        Group g = groups.peek();
        if (g.terms.isEmpty() || g.or) {
            g.terms.add(new ArrayList<Clause>());
        }
        g.terms.get(g.terms.size() - 1).add(clause);
        g.or = false;
        return this;
    }

    /** Issues of any of the projects, each by key or name: one clause per project, or-ed in a group. */
    public JqlClauseBuilder project(String... projects) {
        // With several projects this stub builds one equality clause per project and ORs them in a
        // group, whereas Jira's builder builds a single project in (...) clause.
        sub();
        for (String project : projects) {
            or().addClause(new TerminalClauseImpl("project", project));
        }
        return endsub();
    }

    public JqlClauseBuilder issueType(String issueType) {
        return addClause(new TerminalClauseImpl("issuetype", issueType));
    }

    public Clause buildClause() {
        return groups.getLast().build();
    }

    public Query buildQuery() {
        return new QueryImpl(buildClause());
    }

    private static class Group {
        final List<List<Clause>> terms = new ArrayList<List<Clause>>();
        boolean or;

        Clause build() {
            List<Clause> ors = new ArrayList<Clause>();
            for (List<Clause> ands : terms) {
                ors.add(ands.size() == 1 ? ands.get(0) : new AndClause(ands));
            }
            return ors.isEmpty() ? null : ors.size() == 1 ? ors.get(0) : new OrClause(ors);
        }
    }
}
