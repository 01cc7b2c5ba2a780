/*
 * Turns one grid row into the host's issue input parameters for a create (issueId null) or an
 * edit. map resolves the issue and project first and then hands each cell to mapCell. Built-in
 * columns are handled by a switch, and every other id goes to mapCustomField, which converts by
 * the custom field type's key. Both paths share the text and values helpers and the lookups that
 * find or create versions and components. Errors from any cell go through report, which either
 * throws or records the message against the cell's clipboard name.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.config.PriorityManager;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueConstant;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.exception.ValidationException;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentService;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentServiceAccessor;
import com.obsabex.jira.jexcel.pojo.Cell;
import com.obsabex.jira.jexcel.pojo.ColumnEnum;
import com.obsabex.jira.jexcel.pojo.IssueInputParameterWrapper;
import com.obsabex.jira.jexcel.pojo.IssueLinkDescription;
import com.obsabex.jira.jexcel.pojo.PluginConstants;
import com.obsabex.jira.jexcel.pojo.Row;
import com.obsabex.jira.jexcel.pojo.RowValidationWrapper;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Maps a row's cells into host issue input parameters. A save (no validation wrapper) stops at the
 * first bad cell with a ValidationException; a paste reports each bad cell into the wrapper under
 * its clipboard name and goes on. Names of issue types, priorities and options that match nothing
 * are passed on as they are, so the host's validation reports them on the cell.
 */
public class IssueInputParameterServiceImpl implements IssueInputParameterService {

    /** Jira's own duration input, such as "2h" or "1w 2d". */
    private static final String JIRA_DURATION = "(\\d+(\\.\\d+)?\\s*[wdhm]\\s*)+";

    /** Tried in order; a shorter pattern may parse only the start of a longer text. */
    private static final String[] DATE_FORMATS = {DateFormatter.CLIPBOARD_DATE_FORMAT, DateFormatter.CLIPBOARD_DATE_FORMAT_SIMPLE,
        DateFormatter.JIRA_DATE_FORMAT_DATETIME_TIMEZONE, DateFormatter.JIRA_DATE_FORMAT_DATETIME, DateFormatter.JIRA_DATE_FORMAT};

    private final com.atlassian.jira.bc.issue.IssueService issueService;
    private final JiraVersionDependentService versionDependentService;
    private final JiraEntityHelper jiraEntityHelper;
    private final CustomFieldManager customFieldManager;
    private final OptionsManager optionsManager;
    private final PriorityManager priorityManager;
    private final DurationParser durationParser;

    public IssueInputParameterServiceImpl(com.atlassian.jira.bc.issue.IssueService issueService, JiraVersionDependentServiceAccessor versionDependentServiceAccessor,
        JiraEntityHelper jiraEntityHelper, CustomFieldManager customFieldManager, OptionsManager optionsManager, PriorityManager priorityManager,
        DurationParser durationParser) {
        this.issueService = issueService;
        // The version-dependent service is taken from the accessor once, here; every later issue
        // lookup and label update uses this same instance.
        this.versionDependentService = versionDependentServiceAccessor.getJiraVersionDependentService();
        this.jiraEntityHelper = jiraEntityHelper;
        this.customFieldManager = customFieldManager;
        this.optionsManager = optionsManager;
        this.priorityManager = priorityManager;
        this.durationParser = durationParser;
    }

    @Override
    public IssueInputParameterWrapper createParameters(ApplicationUser user, Row row, Long issueId, Workbook workbook) {
        // With a null wrapper, report throws at the first bad cell, so a save gets either complete
        // parameters or a ValidationException.
        return map(user, row, issueId, null);
    }

    @Override
    public IssueInputParameterWrapper createParametersFromClipboard(ApplicationUser user, Row row, Long issueId, RowValidationWrapper validation) {
        // With a wrapper, errors pile up per cell and the returned parameters hold whatever cells
        // did map.
        return map(user, row, issueId, validation);
    }

    /**
     * Accepts a collection of labels or one text of labels separated by commas or blanks.
     */
    @Override
    public void setLabels(ApplicationUser user, Long issueId, Object labels) {
        // Splits on commas and blanks, so "a, b  c" gives a, b and c. The HashSet drops repeats,
        // so "a a" sets one label.
        versionDependentService.setLabels(user, issueId, new HashSet<String>(Arrays.asList(values(labels, "[,\\s]+"))), false, true);
    }

    /**
     * issueId is the issue being edited, null on create.
     */
    private IssueInputParameterWrapper map(ApplicationUser user, Row row, Long issueId, RowValidationWrapper validation) {
        IssueInputParameterWrapper wrapper = new IssueInputParameterWrapper();
        IssueInputParameters params = issueService.newIssueInputParameters();
        wrapper.setParams(params);
        // Only an edit loads the issue; on create it stays null, and the estimate handling
        // receives null.
        Issue issue = issueId == null ? null : versionDependentService.getIssue(user, issueId);
        Project project = null;
        try {
            project = jiraEntityHelper.getProject(issue, row, validation);
            // The project id goes into the parameters only on create; an edited issue keeps its
            // own project, which is still needed for lookups such as versions and issue types.
            if (issueId == null && project != null) {
                params.setProjectId(project.getId());
            }
        } catch (NumberFormatException e) {
            // A NumberFormatException from the project lookup is reported on the row's project
            // cell, and mapping goes on with a null project.
            Cell cell = row.getCells().get(ColumnEnum.PROJECT.getId());
            report(validation, cell, "Project not found: " + text(cell.getValue()));
        }
        // Cells are mapped one by one. In paste mode a failing cell is only recorded, so the
        // remaining cells still map; in save mode report throws and ends the loop.
        for (Map.Entry<String, Cell> entry : row.getCells().entrySet()) {
            try {
                mapCell(user, row, issueId, issue, project, entry.getKey(), entry.getValue().getValue(), wrapper);
            } catch (ValidationException e) {
                report(validation, entry.getValue(), e.getErrorMessage());
            } catch (ParseException e) {
                // A ParseException can only come from date parsing, so it is reported as an
                // invalid date showing the cell's text.
                report(validation, entry.getValue(), "Invalid date: " + text(entry.getValue().getValue()));
            }
        }
        return wrapper;
    }

    private static void report(RowValidationWrapper validation, Cell cell, String message) {
        if (validation == null) {
            throw new ValidationException(message);
        }
        // A second error for the same clipboard name replaces the first, so each cell keeps one
        // message.
        validation.getErrors().getCellErrors().put(cell.getClipboardName(), message);
    }

    private void mapCell(ApplicationUser user, Row row, Long issueId, Issue issue, Project project, String id, Object value,
        IssueInputParameterWrapper wrapper) throws ParseException {
        IssueInputParameters params = wrapper.getParams();
        // Ids that are not built-in columns are treated as custom field ids.
        ColumnEnum column = ColumnEnum.getById(id);
        if (column == null) {
            mapCustomField(user, project, id, value, params);
            return;
        }
        switch (column) {
            case SUMMARY:
                params.setSummary(text(value));
                break;
            case DESCRIPTION:
                params.setDescription(text(value));
                break;
            case ENVIRONMENT:
                params.setEnvironment(text(value));
                break;
            case ASSIGNE:
                params.setAssigneeId(text(value));
                break;
            case REPORTER:
                params.setReporterId(text(value));
                break;
            case ISSUE_TYPE:
                // required throws when the project could not be resolved, and that error lands on
                // this issue type cell. A name, translation or id not found in the project passes
                // through unchanged.
                params.setIssueTypeId(constantId(required(project).getIssueTypes(), text(value)));
                break;
            case PRIORITY:
                params.setPriorityId(constantId(priorityManager.getPriorities(), text(value)));
                break;
            case DUEDATE:
                // An empty cell maps to "" and clears the due date. Otherwise the parsed date is
                // written in Jira's date-only format.
                params.setDueDate(date(value, DateFormatter.JIRA_DATE_FORMAT));
                break;
            case COMPONENTS:
                // Component names are split on commas, and any component the project lacks is
                // created during mapping.
                params.setComponentIds(componentIds(user, required(project), values(value, ",")));
                break;
            case AFFECTS_VERSIONS:
                params.setAffectedVersionIds(versionIds(required(project), values(value, ",")));
                break;
            case FIX_VERSIONS:
                params.setFixVersionIds(versionIds(required(project), values(value, ",")));
                break;
            case SECURITY_LEVEL:
                // An empty cell gives a null id; an unknown name throws.
                params.setSecurityLevelId(securityLevelId(text(value)));
                break;
            case ORIGINAL_ESTIMATE:
            case REMAINING_ESTIMATE:
                // Both estimates go through the original-estimate branch when that cell exists, so
                // skipping here keeps EstimationUtil from running twice.
                if (column == ColumnEnum.REMAINING_ESTIMATE && row.getCells().containsKey(ColumnEnum.ORIGINAL_ESTIMATE.getId())) {
                    break; // set together with the original estimate
                }
                // EstimationUtil reads both estimate cells of the row it gets, so it gets them as Jira durations.
                Row estimates = new Row();
                for (ColumnEnum estimate : new ColumnEnum[] {ColumnEnum.ORIGINAL_ESTIMATE, ColumnEnum.REMAINING_ESTIMATE}) {
                    if (row.getCells().containsKey(estimate.getId())) {
                        Cell cell = new Cell();
                        // Each estimate is converted by duration, so a grid value of 2.5 arrives
                        // as "2.5h".
                        cell.setValue(duration(row.getCells().get(estimate.getId()).getValue()));
                        estimates.getCells().put(estimate.getId(), cell);
                    }
                }
                // The current column's cell is present in estimates because the loop over the row
                // reached it, so this get finds a cell.
                EstimationUtil.setEstimation(estimates, issue, params, estimates.getCells().get(id).getValue(),
                    column == ColumnEnum.ORIGINAL_ESTIMATE ? EstimationUtil.EstimationType.ORIGINAL : EstimationUtil.EstimationType.REMAINING);
                break;
            case LABELS:
                // A new issue gets its labels after creation (IssueServiceImpl.postProcess).
                if (issueId != null) {
                    setLabels(user, issueId, value);
                }
                break;
            case PARENT:
                if (issueId == null) {
                    // Only a new issue records a parent key on the wrapper; on edit the parent
                    // cell is ignored.
                    wrapper.setParentKey(text(value));
                }
                break;
            case LINKED_ISSUES:
                // Links are made only for new issues, one per line of the cell.
                if (issueId == null) {
                    // Each line of the cell is one link. \r\n and \n both split, and blank lines
                    // are dropped by values.
                    for (String text : values(value, "\\r?\\n")) {
                        IssueLinkDescription link = new IssueLinkDescription(text);
                        if (!link.isValid()) {
                            // The throw happens after earlier valid lines were already added to
                            // the wrapper; in paste mode those earlier links stay.
                            throw new ValidationException("Invalid issue link: " + text);
                        }
                        wrapper.addLinkedIssue(link);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void mapCustomField(ApplicationUser user, Project project, String id, Object value, IssueInputParameters params) throws ParseException {
        CustomField cf = customFieldManager.getCustomFieldObject(id);
        // Cells of no custom field (virtual id, full-name columns) and read-only fields are not saved.
        if (cf == null || PluginConstants.READ_ONLY_FIELDS.contains(cf.getCustomFieldType().getKey())) {
            return;
        }
        // The greedy match keeps only the text after the last colon, so a key ending in
        // ":multiselect" gives "multiselect".
        String type = cf.getCustomFieldType().getKey().replaceAll(".*:", "");
        String[] values = values(value, ",");
        if (type.equals("datepicker")) {
            params.addCustomFieldValue(id, date(value, DateFormatter.JIRA_DATE_FORMAT));
        } else if (type.equals("datetime")) {
            params.addCustomFieldValue(id, date(value, DateFormatter.JIRA_DATE_FORMAT_DATETIME));
        } else if (type.matches("select|multiselect|radiobuttons|multicheckboxes|cascadingselect")) {
            for (int i = 0; i < values.length; i++) {
                values[i] = optionId(cf, values[i]);
            }
            // Only the first two values are used for a cascading select: the parent option and
            // then the child option. A third value is ignored.
            if (type.equals("cascadingselect") && values.length > 1) {
                // the child option goes under the ":1" suffix
                params.addCustomFieldValue(id, values[0]);
                params.addCustomFieldValue(id + ":1", values[1]);
            } else {
                params.addCustomFieldValue(id, values);
            }
        } else if (type.matches("version|multiversion")) {
            // The version ids are turned back into a string array, one id string per version, for
            // the host.
            params.addCustomFieldValue(id, values(Arrays.asList(versionIds(required(project), values)), ","));
        } else if (type.equals("labels")) {
            // Label fields split on blanks as well as commas, unlike the other multi-valued types.
            params.addCustomFieldValue(id, values(value, "[,\\s]+"));
        } else if (type.matches("multiuserpicker|multigrouppicker")) {
            params.addCustomFieldValue(id, values);
        } else if (type.equals("gh-epic-link") && !text(value).isEmpty()) {
            params.addCustomFieldValue(id, "key:" + text(value));
        } else {
            // Every other type, including numbers and single pickers, is sent as the cell's text.
            params.addCustomFieldValue(id, text(value));
        }
    }

    private static Project required(Project project) {
        // Only the cells that need the project fail this way, so each such cell gets its own
        // error.
        if (project == null) {
            throw new ValidationException("Project not found");
        }
        return project;
    }

    private static String text(Object value) {
        // A collection is joined with commas ([a, b] gives "a,b"), null gives "", and anything
        // else goes through String.valueOf.
        return value instanceof Collection ? StringUtils.join((Collection<?>) value, ",") : value == null ? "" : String.valueOf(value);
    }

    /**
     * The non-empty parts of a collection value or of a text split by separator, trimmed.
     */
    private static String[] values(Object value, String separator) {
        List<String> values = new ArrayList<String>();
        // A plain value is wrapped as a one-item list, so both shapes split the same way. For
        // example, " a, ,b" split on "," gives a and b.
        for (Object item : value instanceof Collection ? (Collection<?>) value : Collections.singletonList(value)) {
            for (String part : item == null ? new String[0] : String.valueOf(item).split(separator)) {
                if (!part.trim().isEmpty()) {
                    values.add(part.trim());
                }
            }
        }
        return values.toArray(new String[values.size()]);
    }

    /**
     * Empty stays empty, which clears the field; a date goes to Jira in its own picker format.
     */
    private static String date(Object value, String jiraFormat) throws ParseException {
        String text = text(value).trim();
        if (text.isEmpty()) {
            return "";
        }
        // A Number is read as milliseconds since the epoch and skips text parsing entirely.
        Date date = value instanceof Number ? new Date(((Number) value).longValue()) : null;
        // The loop moves to the next format only while parsing fails. The last format's
        // ParseException is rethrown, and that is what map reports as an invalid date.
        for (int i = 0; date == null; i++) {
            try {
                date = DateFormatter.parse(text, DATE_FORMATS[i]);
            } catch (ParseException e) {
                if (i == DATE_FORMATS.length - 1) {
                    throw e;
                }
            }
        }
        // Whatever format the input used, the output is in the format the caller asks for.
        return DateFormatter.format(date, jiraFormat);
    }

    /**
     * Hours from the grid get an "h"; a duration in Jira's display format is turned into hours.
     * An empty collection is kept, as EstimationUtil reads it as empty.
     */
    private Object duration(Object value) {
        // A collection is returned as it is, without conversion.
        if (value instanceof Collection) {
            return value;
        }
        String text = text(value).trim();
        // Jira's own duration syntax, such as "1w 2d", is passed through unchanged.
        if (text.isEmpty() || text.matches(JIRA_DURATION)) {
            return text;
        }
        // A bare number is taken as hours ("2.5" gives "2.5h"). Any other text is converted to
        // hours by durationParser, and its parse errors are not caught here.
        return (text.matches("\\d+(\\.\\d+)?") ? text : String.valueOf(durationParser.parseDurationToHours(text))) + "h";
    }

    private static String constantId(Collection<? extends IssueConstant> constants, String text) {
        for (IssueConstant constant : constants) {
            // The display name, the translated name and the id are all accepted, and the first
            // constant that matches wins.
            if (text.equals(constant.getName()) || text.equals(constant.getNameTranslation()) || text.equals(constant.getId())) {
                return constant.getId();
            }
        }
        return text;
    }

    private String optionId(CustomField cf, String value) {
        for (FieldConfigScheme scheme : cf.getConfigurationSchemes()) {
            // Every configuration scheme of the field is searched, and the first option with the
            // same value gives the id.
            for (Option option : optionsManager.getOptions(scheme.getOneAndOnlyConfig())) {
                if (value.equals(option.getValue())) {
                    return String.valueOf(option.getOptionId());
                }
            }
        }
        return value;
    }

    /**
     * Unknown versions are created (JiraEntityHelper strips a "new_" style prefix from the name).
     */
    private Long[] versionIds(Project project, String[] names) {
        Long[] ids = new Long[names.length];
        for (int i = 0; i < names.length; i++) {
            // A name not found in the project creates a version, and this happens during mapping,
            // even if a later cell of the row fails.
            ids[i] = jiraEntityHelper.findVersionByName(project.getId(), names[i]);
            if (ids[i] == null) {
                ids[i] = jiraEntityHelper.createVersion(project, names[i]).getId();
            }
        }
        return ids;
    }

    private Long[] componentIds(ApplicationUser user, Project project, String[] names) {
        Long[] ids = new Long[names.length];
        for (int i = 0; i < names.length; i++) {
            // This lookup takes the name before the project id, the reverse of the version lookup
            // above.
            ids[i] = jiraEntityHelper.findComponentByName(names[i], project.getId());
            if (ids[i] == null) {
                ids[i] = jiraEntityHelper.createComponent(project, names[i], user).getId();
            }
        }
        return ids;
    }

    private Long securityLevelId(String name) {
        // An empty name gives null, so the parameters carry no security level id.
        if (name.isEmpty()) {
            return null;
        }
        Long id = jiraEntityHelper.findSecurityLevelByName(name);
        if (id == null) {
            throw new ValidationException("Security level not found: " + name);
        }
        return id;
    }
}
