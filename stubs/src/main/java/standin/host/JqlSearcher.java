// Part of the stand-in host: JQL on the in-memory Jira: fields, functions, matching, validation and order of a query.
package standin.host;

import com.atlassian.greenhopper.service.sprint.Sprint;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.MessageSet;
import com.atlassian.query.Query;
import com.atlassian.query.clause.AndClause;
import com.atlassian.query.clause.Clause;
import com.atlassian.query.clause.NotClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.EmptyOperand;
import com.atlassian.query.operand.MultiValueOperand;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operand.SingleValueOperand;
import com.atlassian.query.operator.Operator;
import com.atlassian.query.order.SearchSort;
import com.atlassian.query.order.SortOrder;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import org.apache.commons.lang.StringUtils;
import standin.host.JiraData.CommentData;
import standin.host.JiraData.Constant;
import standin.host.JiraData.ProjectData;

/**
 * Matches as Jira does: = and in hit any of the field's values by name, key or id (any case); != and not in need a
 * value that hits none; ~ needs every word of the text (* and ? as wildcards); NOT turns the operator round.
 */
final class JqlSearcher {
    private final InMemoryJira jira;

    JqlSearcher(InMemoryJira jira) {
        this.jira = jira;
    }

    /** Validation messages, as Jira words them. */
    static final class Errors extends LinkedHashSet<String> implements MessageSet {
        public boolean hasAnyErrors() {
            return !isEmpty();
        }
    }

    /** A field as JQL sees it: its values on an issue, the values it may take (null: any) and whether it is searched by text. */
    private static final class Field {
        final Function<IssueData, Collection<?>> values;
        final Collection<?> domain;
        final boolean text;

        Field(Function<IssueData, Collection<?>> values, Collection<?> domain, boolean text) {
            this.values = values;
            this.domain = domain;
            this.text = text;
        }

        List<Object> of(IssueData issue) {
            List<Object> list = new ArrayList<Object>();
            for (Object value : values.apply(issue)) {
                if (value != null && !"".equals(value)) {
                    list.add(value);
                }
            }
            return list;
        }
    }

    private static Field field(Function<IssueData, Object> value, Collection<?> domain) {
        return new Field(i -> Collections.singletonList(value.apply(i)), domain, false);
    }

    private static Field text(Function<IssueData, Object> value) {
        return new Field(i -> Collections.singletonList(value.apply(i)), null, true);
    }

    /** The field by its JQL name or id (any case), custom fields by name or cf[id]; null when none. */
    private Field field(String name) {
        JiraData data = jira.data;
        switch (name.toLowerCase(Locale.ENGLISH)) {
            case "project": return field(IssueData::projectData, data.projects);
            case "issuetype": case "type": return field(IssueData::getIssueType, data.issueTypes);
            case "status": return field(IssueData::getStatus, data.statuses);
            case "priority": return field(IssueData::getPriority, data.priorities);
            case "resolution": return field(IssueData::getResolution, data.resolutions);
            case "assignee": return field(IssueData::getAssignee, data.users);
            case "reporter": return field(IssueData::getReporter, data.users);
            case "creator": return field(IssueData::getCreator, data.users);
            case "summary": return text(i -> i.summary);
            case "description": return text(i -> i.description);
            case "environment": return text(i -> i.environment);
            case "comment": return new Field(JqlSearcher::comments, null, true);
            case "text": return new Field(this::texts, null, true);
            case "labels": return new Field(i -> i.labels, null, false);
            case "created": case "createddate": return field(IssueData::getCreated, null);
            case "updated": case "updateddate": return field(IssueData::getUpdated, null);
            case "duedate": case "due": return field(IssueData::getDueDate, null);
            case "resolutiondate": case "resolved": return field(IssueData::getResolutionDate, null);
            case "key": case "issuekey": case "id": case "issue": return field(i -> i, data.issues);
            case "parent": return field(IssueData::getParentObject, data.issues);
            case "component": case "fixversion": case "affectedversion":
                List<Object> all = new ArrayList<Object>();
                for (ProjectData project : data.projects) {
                    all.addAll(name.equalsIgnoreCase("component") ? project.components : project.versionObjects);
                }
                return new Field(name.equalsIgnoreCase("component") ? IssueData::getComponentObjects
                        : name.equalsIgnoreCase("fixversion") ? IssueData::getFixVersions : IssueData::getAffectedVersions, all, false);
            default:
        }
        for (FieldData f : data.customFields) {
            if (f.name.equalsIgnoreCase(name) || name.equalsIgnoreCase("cf[" + f.getIdAsLong() + "]")) {
                String kind = f.kind();
                Collection<?> domain = kind.equals("gh-sprint") ? data.sprints : kind.equals("gh-epic-link") ? data.issues
                        : kind.equals("userpicker") ? data.users : f.options.isEmpty() ? null : f.options;
                return new Field(i -> { Object v = f.value(i); return v instanceof Collection ? (Collection<?>) v : Collections.singletonList(v); },
                        domain, isText(f));
            }
        }
        return null;
    }

    private static boolean isText(FieldData f) {
        return "textsearcher".equals(f.searcher) || f.kind().startsWith("text");
    }

    private static List<Object> comments(IssueData issue) {
        List<Object> list = new ArrayList<Object>();
        for (CommentData comment : issue.comments) {
            list.add(comment.body);
        }
        return list;
    }

    /** The text field: summary, description, environment, comments and the text custom fields. */
    private List<Object> texts(IssueData issue) {
        List<Object> list = new ArrayList<Object>(Arrays.asList(issue.summary, issue.description, issue.environment));
        list.addAll(comments(issue));
        for (FieldData f : jira.data.customFields) {
            if (isText(f)) {
                list.add(f.value(issue));
            }
        }
        return list;
    }

    /** The names a value is known by, in lower case, numbers in their plainest form. */
    private static List<String> aliases(Object v) {
        List<Object> names = new ArrayList<Object>();
        if (v instanceof ProjectData) {
            names.addAll(Arrays.asList(((ProjectData) v).key, ((ProjectData) v).name, ((ProjectData) v).id));
        } else if (v instanceof Constant) {
            names.addAll(Arrays.asList(((Constant) v).name, ((Constant) v).id));
        } else if (v instanceof ApplicationUser) {
            ApplicationUser u = (ApplicationUser) v;
            names.addAll(Arrays.asList(u.getName(), u.getKey(), u.getDisplayName(), u.getEmailAddress()));
        } else if (v instanceof Issue) {
            names.addAll(Arrays.asList(((Issue) v).getKey(), ((Issue) v).getId()));
        } else if (v instanceof Version) {
            names.addAll(Arrays.asList(((Version) v).getName(), ((Version) v).getId()));
        } else if (v instanceof JiraData.Named) {
            names.addAll(Arrays.asList(((JiraData.Named) v).name, ((JiraData.Named) v).id));
        } else if (v instanceof Option) {
            names.addAll(Arrays.asList(((Option) v).getValue(), ((Option) v).getOptionId()));
        } else if (v instanceof Sprint) {
            names.addAll(Arrays.asList(((Sprint) v).getName(), ((Sprint) v).getId()));
        } else if (v instanceof Date) {
            // A date matches only in these two forms, exact to the minute. They are formatted in
            // the JVM's default time zone, while Jira reads query dates in the searching user's
            // zone. Relative values such as -1d, which Jira accepts, never hit here.
            names.add(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(v));
            names.add(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(v));
        } else {
            names.add(v);
        }
        List<String> list = new ArrayList<String>();
        for (Object name : names) {
            if (name != null) {
                list.add(norm(name.toString()));
            }
        }
        return list;
    }

    private static String norm(String s) {
        return s.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(s).stripTrailingZeros().toPlainString() : s.toLowerCase(Locale.ENGLISH);
    }

    /** The values a function stands for; null when Jira has no such function here. */
    private List<?> call(JqlParser.FunctionCall function, ApplicationUser user) {
        String name = function.name.toLowerCase(Locale.ENGLISH);
        List<Object> list = new ArrayList<Object>();
        if (name.equals("currentuser")) {
            return user == null ? list : Collections.singletonList(user);
        } else if (name.equals("membersof")) {
            for (JiraData.User each : jira.data.users) {
                for (String group : each.groups) {
                    // With any number of arguments other than one, the list stays empty and the
                    // query simply matches no one. Jira instead reports a validation error about
                    // the argument count.
                    if (function.args.size() == 1 && group.equalsIgnoreCase(function.args.get(0))) {
                        list.add(each);
                    }
                }
            }
        } else if (name.equals("subtaskissuetypes") || name.equals("standardissuetypes")) {
            for (JiraData.Type type : jira.data.issueTypes) {
                if (type.subTask == name.startsWith("sub")) {
                    list.add(type);
                }
            }
        } else if (name.matches("(open|closed|future)sprints")) {
            for (JiraData.SprintData sprint : jira.data.sprints) {
                if (sprint.state == (name.startsWith("open") ? Sprint.State.ACTIVE : name.startsWith("closed") ? Sprint.State.CLOSED : Sprint.State.FUTURE)) {
                    list.add(sprint);
                }
            }
        } else {
            // Every other function lands here and is reported as unknown, including functions Jira
            // offers such as now(), startOfDay() and issueHistory(). A clause that uses one of
            // them matches nothing in search.
            return null;
        }
        return list;
    }

    /** The operand's values as aliases; null stands for EMPTY. */
    private List<String> literals(Operand operand, ApplicationUser user) {
        List<String> list = new ArrayList<String>();
        if (operand instanceof EmptyOperand) {
            list.add(null);
        } else if (operand instanceof SingleValueOperand) {
            SingleValueOperand single = (SingleValueOperand) operand;
            list.add(single.getLongValue() != null ? single.getLongValue().toString() : single.getStringValue() == null ? "" : norm(single.getStringValue()));
        } else if (operand instanceof MultiValueOperand) {
            for (Operand each : ((MultiValueOperand) operand).getValues()) {
                list.addAll(literals(each, user));
            }
        } else if (operand instanceof JqlParser.FunctionCall) {
            List<?> values = call((JqlParser.FunctionCall) operand, user);
            for (Object value : values == null ? Collections.emptyList() : values) {
                list.addAll(aliases(value));
            }
        }
        return list;
    }

    /** Jira's messages for unknown fields, functions and sort fields, operators a field does not take and (when asked) unknown values. */
    Errors validate(Query query, ApplicationUser user, boolean values) {
        Errors errors = new Errors();
        if (query.getWhereClause() != null) {
            validate(query.getWhereClause(), user, values, errors);
        }
        for (SearchSort sort : sorts(query)) {
            if (field(sort.getField()) == null) {
                errors.add("Not able to sort using field '" + sort.getField() + "'.");
            }
        }
        return errors;
    }

    private void validate(Clause clause, ApplicationUser user, boolean values, Errors errors) {
        if (!(clause instanceof TerminalClauseImpl)) {
            for (Clause each : clause.getClauses()) {
                validate(each, user, values, errors);
            }
            return;
        }
        TerminalClauseImpl terminal = (TerminalClauseImpl) clause;
        Field field = field(terminal.getName());
        Operator op = terminal.getOperator();
        if (field == null) {
            errors.add("Field '" + terminal.getName() + "' does not exist or you do not have permission to view it.");
        } else if (op != Operator.IS && op != Operator.IS_NOT && (op == Operator.LIKE) != field.text) {
            errors.add("The operator '" + op.getDisplayString() + "' is not supported by the '" + terminal.getName() + "' field.");
        }
        List<Operand> operands = terminal.getOperand() instanceof MultiValueOperand ? ((MultiValueOperand) terminal.getOperand()).getValues()
                : Collections.singletonList(terminal.getOperand());
        for (Operand operand : operands) {
            if (operand instanceof JqlParser.FunctionCall && call((JqlParser.FunctionCall) operand, user) == null) {
                errors.add("Unable to find JQL function '" + operand.getDisplayString() + "'.");
            } else if (values && field != null && field.domain != null && operand instanceof SingleValueOperand && !known(field, literals(operand, user).get(0))) {
                SingleValueOperand single = (SingleValueOperand) operand;
                Object value = single.getLongValue() != null ? single.getLongValue() : single.getStringValue();
                errors.add("The value '" + value + "' does not exist for the field '" + terminal.getName() + "'.");
            }
        }
    }

    private static boolean known(Field field, String literal) {
        for (Object value : field.domain) {
            if (aliases(value).contains(literal)) {
                return true;
            }
        }
        return false;
    }

    private static List<SearchSort> sorts(Query query) {
        return query.getOrderByClause() == null ? Collections.<SearchSort>emptyList() : query.getOrderByClause().getSearchSorts();
    }

    /** The matching issues in the query's order (ties and no order: as created); sorts by unknown fields are left out. */
    List<IssueData> search(Query query, ApplicationUser user) {
        List<IssueData> found = new ArrayList<IssueData>();
        Predicate<IssueData> where = query.getWhereClause() == null ? issue -> true : matcher(query.getWhereClause(), false, user);
        for (IssueData issue : jira.data.issues) {
            if (where.test(issue)) {
                found.add(issue);
            }
        }
        Comparator<IssueData> order = (a, b) -> 0;
        for (SearchSort sort : sorts(query)) {
            Field field = field(sort.getField());
            if (field == null) {
                continue;
            }
            Map<IssueData, Comparable<?>> keys = new IdentityHashMap<IssueData, Comparable<?>>();
            for (IssueData issue : found) {
                keys.put(issue, sortKey(field.of(issue)));
            }
            Comparator<IssueData> by = (a, b) -> compare(keys.get(a), keys.get(b));
            order = order.thenComparing(sort.getSortOrder() == SortOrder.DESC ? by.reversed() : by);
        }
        found.sort(order);
        return found;
    }

    /** Empty values sort last (first when descending). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Comparable a, Comparable b) {
        return a == null ? (b == null ? 0 : 1) : b == null ? -1 : a.compareTo(b);
    }

    /** The first value's sort key: constants and options by sequence (priorities highest last), issues by key, people by name. */
    private static Comparable<?> sortKey(List<Object> values) {
        Object v = values.isEmpty() ? null : values.get(0);
        if (v instanceof Constant) {
            long sequence = ((Constant) v).sequence;
            return v instanceof JiraData.Prio ? -sequence : sequence;
        }
        if (v instanceof JiraData.OptionData || v instanceof Version || v instanceof Sprint) {
            return v instanceof Version ? ((Version) v).getSequence() : v instanceof Sprint ? ((Sprint) v).getId() : ((JiraData.OptionData) v).sequence;
        }
        if (v instanceof Issue) {
            String key = ((Issue) v).getKey();
            return StringUtils.substringBeforeLast(key, "-") + StringUtils.leftPad(StringUtils.substringAfterLast(key, "-"), 12, '0');
        }
        if (v instanceof ApplicationUser) {
            return ((ApplicationUser) v).getDisplayName().toLowerCase(Locale.ENGLISH);
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue();
        }
        if (v instanceof ProjectData) {
            return ((ProjectData) v).name.toLowerCase(Locale.ENGLISH);
        }
        return v instanceof Date ? ((Date) v).getTime() : v == null ? null : v.toString().toLowerCase(Locale.ENGLISH);
    }

    /** The clause as a test of one issue: validated, its field found and its values worked out once per search. */
    private Predicate<IssueData> matcher(Clause clause, boolean negated, ApplicationUser user) {
        if (clause instanceof NotClause) {
            return matcher(clause.getClauses().get(0), !negated, user);
        }
        if (!(clause instanceof TerminalClauseImpl)) {
            // Under NOT, and turns into or (De Morgan).
            boolean all = clause instanceof AndClause != negated;
            List<Predicate<IssueData>> parts = new ArrayList<Predicate<IssueData>>();
            for (Clause each : clause.getClauses()) {
                parts.add(matcher(each, negated, user));
            }
            return issue -> {
                for (Predicate<IssueData> part : parts) {
                    if (part.test(issue) != all) {
                        return !all;
                    }
                }
                return all;
            };
        }
        // As Jira: a clause that does not validate (unknown field or function, operator the field does not take) matches nothing.
        Errors errors = new Errors();
        validate(clause, user, false, errors);
        if (errors.hasAnyErrors()) {
            return issue -> false;
        }
        TerminalClauseImpl terminal = (TerminalClauseImpl) clause;
        Operator op = terminal.getOperator();
        Field field = field(terminal.getName());
        List<String> literals = literals(terminal.getOperand(), user);
        boolean negative = (op == Operator.NOT_EQUALS || op == Operator.NOT_IN || op == Operator.IS_NOT) != negated;
        return issue -> {
            List<Object> values = field.of(issue);
            List<String> names = new ArrayList<String>();
            for (Object value : values) {
                names.addAll(aliases(value));
            }
            boolean hit = false;
            for (String literal : literals) {
                hit |= literal == null ? values.isEmpty() : op == Operator.LIKE ? like(StringUtils.join(names, " "), literal) : names.contains(literal);
            }
            return negative ? !hit && !values.isEmpty() : hit;
        };
    }

    /** Every word of the query is a word of the text; * and ? stand for any letters or one. */
    private static boolean like(String text, String query) {
        // Each word of the query must appear as written in the text, apart from the * and ?
        // wildcards. Jira's text search uses its index analyzer, with stemming and stop words, so
        // there ~ "run" also finds running; here it does not. A quoted phrase is split into
        // separate words here, so their order and adjacency do not count, as they do for a phrase
        // in Jira.
        for (String word : query.split("[^\\p{L}\\p{N}*?]+")) {
            String regex = word.replace("*", "[\\p{L}\\p{N}]*").replace("?", "[\\p{L}\\p{N}]");
            if (!word.isEmpty() && !Pattern.compile("(?<![\\p{L}\\p{N}])" + regex + "(?![\\p{L}\\p{N}])").matcher(text).find()) {
                return false;
            }
        }
        return true;
    }
}
