// Part of the stand-in host: a small JQL parser into the query model (com.atlassian.query) for the subset the plugins and the data use.
package standin.host;

import com.atlassian.query.Query;
import com.atlassian.query.QueryImpl;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.OrClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.OrderByImpl;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.lang.StringUtils;

/**
 * Clauses with and, or, not (!) and parentheses; operators =, !=, ~, in, not in, is, is not; values unquoted, quoted
 * with " or ', numbers, EMPTY/NULL, lists and functions; fields by name, quoted or cf[id]; order by with asc/desc.
 * Keywords in any case. Other operators (<, >, <=, >=, !~, was, changed) are not in the stand-in: a parse error.
 */
final class JqlParser {
    private static final Pattern TOKEN = Pattern.compile(
            "\\s*(cf\\[\\d+\\]|\"(?:[^\"\\\\]|\\\\.)*\"|'(?:[^'\\\\]|\\\\.)*'|!=|!~|<=|>=|[=~<>(),!]|[^\\s=!~<>(),\"'\\[\\]]+)",
            Pattern.CASE_INSENSITIVE);
    private final List<String> tokens = new ArrayList<String>();
    private int next;

    /** A JQL function as an operand, e.g. subTaskIssueTypes() or membersOf("jira-users"). */
    static final class FunctionCall implements Operand {
        final String name;
        final List<String> args;

        FunctionCall(String name, List<String> args) {
            this.name = name;
            this.args = args;
        }

        public String getDisplayString() {
            return name + "(" + StringUtils.join(args, ", ") + ")";
        }
    }

    /** The query, its text kept as the query string; IllegalArgumentException when the text is no JQL of the subset. */
    static Query parse(String jql) {
        JqlParser parser = new JqlParser(jql);
        Clause where = parser.done() || parser.at("order") ? null : parser.or();
        List<SearchSort> sorts = new ArrayList<SearchSort>();
        if (parser.accept("order")) {
            parser.expect("by");
            do {
                String field = parser.name(parser.take());
                sorts.add(new SearchSort(field, parser.accept("asc") ? SortOrder.ASC : parser.accept("desc") ? SortOrder.DESC : null));
            } while (parser.accept(","));
        }
        if (!parser.done()) {
            throw error(parser.tokens.get(parser.next));
        }
        return new QueryImpl(where, new OrderByImpl(sorts), jql);
    }

    private JqlParser(String jql) {
        Matcher m = TOKEN.matcher(jql);
        int at = 0;
        while (m.find(at) && m.start() == at) {
            tokens.add(m.group(1));
            at = m.end();
        }
        if (!jql.substring(at).trim().isEmpty()) {
            throw error(jql.substring(at).trim());
        }
    }

    private static IllegalArgumentException error(String near) {
        return new IllegalArgumentException("Error in the JQL Query: unexpected '" + near + "'.");
    }

    private boolean done() {
        return next == tokens.size();
    }

    private static boolean quoted(String token) {
        return token.startsWith("\"") || token.startsWith("'");
    }

    private boolean at(String word) {
        return !done() && !quoted(tokens.get(next)) && tokens.get(next).equalsIgnoreCase(word);
    }

    private boolean accept(String word) {
        boolean at = at(word);
        next += at ? 1 : 0;
        return at;
    }

    private void expect(String word) {
        if (!accept(word)) {
            throw error(done() ? "the end" : tokens.get(next));
        }
    }

    private String take() {
        if (done()) {
            throw error("the end");
        }
        return tokens.get(next++);
    }

    /** A field name or value: quotes and escapes taken off; no operator or bracket. */
    private String name(String token) {
        if ("=~<>(),!".indexOf(token.charAt(0)) >= 0) {
            throw error(token);
        }
        return quoted(token) ? token.substring(1, token.length() - 1).replaceAll("\\\\(.)", "$1") : token;
    }

    private Clause or() {
        List<Clause> clauses = new ArrayList<Clause>();
        do {
            clauses.add(and());
        } while (accept("or"));
        return clauses.size() == 1 ? clauses.get(0) : new OrClause(clauses);
    }

    private Clause and() {
        List<Clause> clauses = new ArrayList<Clause>();
        do {
            clauses.add(not());
        } while (accept("and"));
        return clauses.size() == 1 ? clauses.get(0) : new AndClause(clauses);
    }

    private Clause not() {
        if (accept("not") || accept("!")) {
            return new NotClause(not());
        }
        if (accept("(")) {
            Clause clause = or();
            expect(")");
            return clause;
        }
        String field = name(take());
        Operator op = accept("=") ? Operator.EQUALS : accept("!=") ? Operator.NOT_EQUALS : accept("~") ? Operator.LIKE
                : accept("in") ? Operator.IN : accept("is") ? (accept("not") ? Operator.IS_NOT : Operator.IS) : null;
        if (op == null) {
            expect("not");
            expect("in");
            op = Operator.NOT_IN;
        }
        Operand operand = operand();
        if ((op == Operator.IS || op == Operator.IS_NOT) != (operand == EmptyOperand.EMPTY) && op != Operator.EQUALS && op != Operator.NOT_EQUALS) {
            throw error(operand.getDisplayString());
        }
        return new TerminalClauseImpl(field, op, operand);
    }

    private Operand operand() {
        if (accept("(")) {
            List<Operand> values = new ArrayList<Operand>();
            do {
                values.add(operand());
            } while (accept(","));
            expect(")");
            return new MultiValueOperand(values);
        }
        // Reserved words of JQL, such as select, and or or, pass here unquoted as a field name or
        // value. Jira's parser rejects them unless they are quoted.
        String token = take();
        if (!quoted(token) && (token.equalsIgnoreCase("empty") || token.equalsIgnoreCase("null"))) {
            return EmptyOperand.EMPTY;
        }
        if (!quoted(token) && accept("(")) {
            List<String> args = new ArrayList<String>();
            if (!accept(")")) {
                do {
                    args.add(name(take()));
                } while (accept(","));
                expect(")");
            }
            return new FunctionCall(name(token), args);
        }
        return !quoted(token) && token.matches("-?\\d{1,18}") ? new SingleValueOperand(Long.valueOf(token)) : new SingleValueOperand(name(token));
    }
}
