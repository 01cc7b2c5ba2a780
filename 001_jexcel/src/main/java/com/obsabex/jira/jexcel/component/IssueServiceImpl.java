/*
 * Imports spreadsheet rows as Jira issues, validates pasted clipboard rows before import, and
 * deletes issues together with the issues they link to. A batch import handles rows in order: a
 * row with an id is updated, and any other row is created. A created standard issue's key is
 * remembered, so that a following sub-task row carrying the "MOCK" placeholder parent is attached
 * to it. Issue links are collected during the batch and created after every row, once the virtual
 * IDs of new rows map to real keys. The clipboard path attaches that placeholder by tracking the
 * project of the last standard-issue row, and it collects errors into RowValidationWrapper objects
 * instead of throwing. Every Jira issue call goes through the version-dependent service.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.event.type.EventDispatchOption;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.DataAccessException;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.fields.FieldException;
import com.atlassian.jira.issue.fields.layout.column.ColumnLayoutStorageException;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.message.I18nResolver;
import com.google.common.base.Strings;
import com.obsabex.jira.jexcel.exception.ValidationException;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentService;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentServiceAccessor;
import com.obsabex.jira.jexcel.pojo.Cell;
import com.obsabex.jira.jexcel.pojo.Column;
import com.obsabex.jira.jexcel.pojo.ColumnConstant;
import com.obsabex.jira.jexcel.pojo.ColumnEnum;
import com.obsabex.jira.jexcel.pojo.DeleteResponse;
import com.obsabex.jira.jexcel.pojo.IssueInputParameterWrapper;
import com.obsabex.jira.jexcel.pojo.IssueLinkDescription;
import com.obsabex.jira.jexcel.pojo.IssueLinkErrorDescription;
import com.obsabex.jira.jexcel.pojo.IssueLinkErrorType;
import com.obsabex.jira.jexcel.pojo.PropertySetup;
import com.obsabex.jira.jexcel.pojo.Row;
import com.obsabex.jira.jexcel.pojo.RowValidationWrapper;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementations of JExcel related IssueService operations.
 *
 */
public class IssueServiceImpl implements IssueService {
    /**
     * Read only for the "jira.option.allowunassigned" option when a created row has no assignee.
     */
    private final ApplicationProperties appProps;
    /**
     * Used only to walk outward links during recursive deletion.
     */
    private final IssueLinkManager issueLinkManager;
    private final PropertyService propertyService;
    /**
     * Resolved once from the accessor in the constructor. Every issue lookup, validation, create,
     * update, delete and link call uses it.
     */
    private final JiraVersionDependentService versionDependentService;
    private final IssueInputParameterService issueInputParameterService;
    private final JiraEntityHelper jiraEntityHelper;
    private final ContentService contentService;
    private final ColumnService columnService;
    private final ColumnConstant columnConstant;
    private final I18nResolver i18nResolver;

    /**
     * i18n keys whose texts are used as String.format templates, with the link's target key as the
     * single argument.
     */
    private static final String INVALID_LINK = "com.obsabex.jira.jexcel.error.import.invalidTargetKey";
    private static final String INVALID_LINK_PERMISSION = "com.obsabex.jira.jexcel.error.import.invalidLinkPermission";
    /**
     * Its text is put as a cell error without formatting.
     */
    private static final String INVALID_PARENT = "com.obsabex.jira.jexcel.error.import.parent";

    /**
     * The accessor is not kept. Only the service it returns at construction is stored.
     */
    public IssueServiceImpl(ApplicationProperties appProps, IssueLinkManager issueLinkManager, PropertyService propertyService, JiraVersionDependentServiceAccessor versionDependentServiceAccessor,
        IssueInputParameterService issueInputParameterService, JiraEntityHelper jiraEntityHelper, ContentService contentService, ColumnService columnService, ColumnConstant columnConstant,
        I18nResolver i18nResolver) {
        this.appProps = appProps;
        this.issueLinkManager = issueLinkManager;
        this.propertyService = propertyService;
        this.versionDependentService = versionDependentServiceAccessor.getJiraVersionDependentService();
        this.issueInputParameterService = issueInputParameterService;
        this.jiraEntityHelper = jiraEntityHelper;
        this.contentService = contentService;
        this.columnService = columnService;
        this.columnConstant = columnConstant;
        this.i18nResolver = i18nResolver;

    }

    /**
     * Processes rows in order and returns one wrapper per row, in the same order; a successful
     * row's wrapper carries no errors. A ValidationException in one row is recorded on that row's
     * wrapper and the loop goes on. Links are made only after the loop, because a link may point
     * at a row created later in the batch.
     */
    @Override
    public List<RowValidationWrapper> createOrEditIssueMultiple(ApplicationUser user, Workbook workbook, List<Row> rows) {
        List<RowValidationWrapper> results = new ArrayList<RowValidationWrapper>();

        // Carried across iterations. Only a successfully created standard row changes it, so a
        // later sub-task row with the placeholder parent gets the key of the nearest earlier
        // standard issue that was created.
        String possibleParentKey = null;
        List<IssueLinkDescription> issueLinks = new ArrayList<IssueLinkDescription>();
        // Maps each created row's virtual ID to its new issue key, so link targets given as
        // virtual IDs can be resolved after the loop.
        Map<String, String> linkTargetMapper = new HashMap<String, String>();
        for (Row row : rows) {
            RowValidationWrapper wrapper = new RowValidationWrapper();
            try {
                // Edit rows do not take part in parent tracking or link collection.
                if (row.getId() != null) {
                    editIssue(user, workbook, row, row.getId());
                } else {
                    IssueInputParameterWrapper issueInputParameterWrapper = issueInputParameterService.createParameters(user, row, null, workbook);
                    if (issueInputParameterWrapper.getLinkedIssues() != null) {
                        // Marks each link valid or invalid before creation, because createIssue
                        // turns invalid links into errors and then refuses to create the issue.
                        issueLinksPreProcess(issueInputParameterWrapper.getLinkedIssues(), user, workbook, rows, row);
                    }
                    // A row is a sub-task when it has a non-empty PARENT cell. A missing or empty
                    // PARENT cell makes it a standard issue.
                    boolean subtask = row.getCells().containsKey(ColumnEnum.PARENT.getId())
                        && !"".equals(row.getCells().get(ColumnEnum.PARENT.getId()).getValue());
                    boolean standardIssue = !subtask;

                    if (standardIssue) {
                        Row newRow = createIssue(user, workbook, row, issueInputParameterWrapper);
                        // createIssue throws on failure, so a failed standard row never reaches
                        // this line and the previous parent key stays in use.
                        possibleParentKey = extractKeyFromNewRow(user, row, newRow);
                        mapIssueID(row, newRow, linkTargetMapper);
                    } else if (subtask) {

                        // Within this branch the PARENT cell exists and is not empty, so
                        // population happens only for the "MOCK" placeholder. Example: row 1 (no
                        // parent) is created as ABC-10, and row 2 has PARENT "MOCK"; row 2's cell
                        // and parent key both become ABC-10.
                        if (parentKeyPopulationNeeded(row)) {
                            Cell parentCell = new Cell();
                            parentCell.setValue(possibleParentKey);
                            row.getCells().put(ColumnEnum.PARENT.getId(), parentCell);
                            issueInputParameterWrapper.setParentKey(possibleParentKey);
                        }
                        Row newRow = createIssue(user, workbook, row, issueInputParameterWrapper);
                        mapIssueID(row, newRow, linkTargetMapper);
                    }
                    // Only a created row's links are made: a failed row's links have no start key.
                    if (issueInputParameterWrapper.getLinkedIssues() != null) {
                        issueLinks.addAll(issueInputParameterWrapper.getLinkedIssues());
                    }
                }
            } catch (ValidationException e) {
                // Only ValidationException is handled per row. Any other exception leaves this
                // method and ends the batch.
                wrapper.getErrors().getRowErrors().add(e.getErrorMessage());
            }
            results.add(wrapper);
        }
        // Runs outside the per-row try, so a ValidationException raised while making a link
        // propagates to the caller, and removeVirtualID is then not reached.
        createIssueLinks(user, issueLinks, linkTargetMapper);
        // Must follow the loop: issueIDFound reads the virtual ID cells of every row while later
        // rows are still being processed.
        removeVirtualID(rows);
        return results;
    }

    /**
     * Removes the virtual ID cell from each row, leaving the rows without the batch-internal
     * column.
     */
    private void removeVirtualID(List<Row> rows) {
        for (Row row : rows) {
            row.getCells().remove(columnConstant.getVirtualId().getValue());
        }
    }

    /**
     * Does nothing when the row has no virtual ID cell, so rows without one cannot be link
     * targets.
     */
    private void mapIssueID(Row row, Row newRow, Map<String, String> linkTargetMapper) {
        if (row.getCells().containsKey(columnConstant.getVirtualId().getValue())) {
            linkTargetMapper.put(
                (String) row.getCells().get(columnConstant.getVirtualId().getValue()).getValue(), newRow.getIssueKey());
        }
    }

    /**
     * Creates each collected link that was marked valid. Targets that are new issues are
     * translated through linkTargetMapper first. A null list is treated as having no links.
     */
    private void createIssueLinks(ApplicationUser user, List<IssueLinkDescription> issueLinkPostCreation, Map<String, String> linkTargetMapper) {
        if (issueLinkPostCreation == null) {
            return;
        }
        // Runs before virtual ID targets are translated, so the keys compared here are the raw
        // values from the rows.
        removeSymmetricLinks(issueLinkPostCreation);
        for (IssueLinkDescription issueLink : issueLinkPostCreation) {
            if (issueLink.isValid()) {
                if (issueLink.isNewIssue()) {
                    // For new-issue targets, the target key holds a virtual ID until this point. A
                    // target row whose creation failed has no key, and its link is not made.
                    issueLink.setTargetKey(linkTargetMapper.get(issueLink.getTargetKey()));
                }
                if (issueLink.getTargetKey() != null) {
                    // The start key was set by createIssue to the key of the issue created for the
                    // link's row.
                    Issue sourceIssue = versionDependentService.getIssue(user, issueLink.getStartKey());
                    createIssueLink(user, issueLink, sourceIssue);
                }
            }
        }
    }

    /**
     * For each link, finds the first link in the list that has the same link name and runs in the
     * opposite direction, with start and target swapped. That link is collected. Matching uses
     * String.equals on the names and keys.
     */
    private void removeSymmetricLinks(List<IssueLinkDescription> issueLinkPostCreation) {

        List<IssueLinkDescription> linksToRemove = new ArrayList<IssueLinkDescription>();
        for (IssueLinkDescription issueLinkFirst : issueLinkPostCreation) {
            for (IssueLinkDescription issueLinkSecond : issueLinkPostCreation) {
                if (issueLinkFirst.getLinkName().equals(issueLinkSecond.getLinkName())
                    && issueLinkFirst.getStartKey().equals(issueLinkSecond.getTargetKey())
                    && issueLinkFirst.getTargetKey().equals(issueLinkSecond.getStartKey())) {
                    linksToRemove.add(issueLinkSecond);
                    break;
                }
            }
        }
        // removeAll removes every element equal to a collected link, as judged by the list's
        // equals comparison.
        issueLinkPostCreation.removeAll(linksToRemove);

    }

    /**
     * Sets each link's valid flag. A new-issue target is valid when some row in the batch has that
     * virtual ID. An existing-issue target is valid when the lookup by key returns an issue for
     * this user.
     */
    private void issueLinksPreProcess(List<IssueLinkDescription> issueLinkDescriptions, ApplicationUser user, Workbook workbook, List<Row> rows, Row row) {
        if (issueLinkDescriptions != null) {
            for (IssueLinkDescription issueLink : issueLinkDescriptions) {
                String targetKey = issueLink.getTargetKey();
                if (issueLink.isNewIssue()) {
                    if (issueIDFound(rows, targetKey)) {
                        issueLink.setValid(true);

                    } else {
                        issueLink.setValid(false);
                    }
                } else {
                    if (versionDependentService.getIssue(user, targetKey) != null) {
                        issueLink.setValid(true);
                    } else {
                        issueLink.setValid(false);
                    }
                }
            }
        }
    }

    /**
     * Returns false for an empty batch, or when the first row has no virtual ID cell; otherwise
     * the rows are not scanned. The virtual ID comparison ignores case, so a target "v1" matches a
     * row ID "V1".
     */
    private boolean issueIDFound(List<Row> rows, String targetKey) {
        if (rows.size() == 0 || (!rows.get(0).getCells().containsKey(columnConstant.getVirtualId().getValue()))) {
            return false;
        }
        for (Row rowForID : rows) {
            Cell cell = rowForID.getCells().get(columnConstant.getVirtualId().getValue());

            if (cell.getValue().toString().equalsIgnoreCase(targetKey)) {
                return true;
            }
        }
        return false;

    }

    /**
     * True when the PARENT cell is absent, holds the "MOCK" placeholder, or is empty. The equals
     * calls are on the literals, so a null cell value gives false for both comparisons.
     */
    private boolean parentKeyPopulationNeeded(Row row) {
        return !row.getCells().containsKey(ColumnEnum.PARENT.getId()) || "MOCK".equals(row.getCells().get(ColumnEnum.PARENT.getId()).getValue())
            || "".equals(row.getCells().get(ColumnEnum.PARENT.getId()).getValue());
    }

    /**
     * Picks the new key in order of preference: the returned row's issue key, then its ISSUE_KEY
     * cell, then the key of the issue looked up by the source row's id. Returns null when none of
     * these yields a key.
     */
    private String extractKeyFromNewRow(ApplicationUser user, Row row, Row newRow) {
        String possibleParentKey = null;
        if (newRow.getIssueKey() != null) {

            possibleParentKey = newRow.getIssueKey();
        } else if (newRow.getCells().containsKey(ColumnEnum.ISSUE_KEY.getId())) {
            possibleParentKey = String.valueOf(newRow.getCells().get(ColumnEnum.ISSUE_KEY.getId()).getValue());
        } else {
            Issue issue = versionDependentService.getIssue(user, row.getId());
            if (issue != null) {
                possibleParentKey = issue.getKey();
            }
        }
        return possibleParentKey;
    }

    /**
     * Builds input parameters for a new issue (a null issue id) and delegates to the four-argument
     * overload.
     */
    @Override
    public Row createIssue(ApplicationUser user, Workbook workbook, Row row) {
        IssueInputParameterWrapper wrapper = issueInputParameterService.createParameters(user, row, null, workbook);
        return createIssue(user, workbook, row, wrapper);
    }

    /*
     * Create issue from excel row
     *
     * @param user
     * @param workbook
     * @param row
     * @return the row created from the newly created issue
     * @throws ValidationException
     */
    @Override
    public Row createIssue(ApplicationUser user, Workbook workbook, Row row, IssueInputParameterWrapper wrapper) {
        // The reporter cell is always set to the acting user, and the assignee cell is filled in
        // when needed. Both change the passed row in place before validation.
        populateRowWithReporter(user, row);
        populateRowWithAssignee(user, row);
        IssueInputParameters inputParams = wrapper.getParams();
        // Throws when a non-empty parent key does not resolve. Because this runs first,
        // parent.getId() in the sub-task branch below is called on a non-null issue.
        validateParentInfo(user, wrapper);
        com.atlassian.jira.bc.issue.IssueService.CreateValidationResult createValidationResult = null;
        Issue parent = null;
        // Collects link problems as messages. Instead of stopping at the first problem, they are
        // reported together with Jira's own validation errors.
        List<String> linkPermissionResult = new ArrayList<String>();
        try {
            if (wrapper.getLinkedIssues() != null) {
                for (IssueLinkDescription issueLink : wrapper.getLinkedIssues()) {
                    // A link already marked invalid gives the invalid-target message. Only links
                    // to existing issues are checked for link permission, since a new-issue target
                    // does not exist yet.
                    if (!issueLink.isValid()) {
                        linkPermissionResult.add(String.format(i18nResolver.getText(INVALID_LINK),
                            issueLink.getTargetKey()));
                    } else if (!issueLink.isNewIssue() && !versionDependentService.hasLinkPermission(
                        versionDependentService.getIssue(user, issueLink.getTargetKey()), user)) {
                        linkPermissionResult.add(String.format(i18nResolver.getText(INVALID_LINK_PERMISSION),
                            issueLink.getTargetKey()));
                    }
                }
            }
            // A non-empty parent key makes this a sub-task validation against the parent's id.
            // Otherwise a standard issue create is validated.
            if (wrapper.getParentKey() != null && !"".equals(wrapper.getParentKey())) {
                parent = versionDependentService.getIssue(user, wrapper.getParentKey());
                createValidationResult = versionDependentService.validateSubTaskCreate(user, parent.getId(), inputParams);
            } else {
                createValidationResult = versionDependentService.validateCreate(user, inputParams);
            }
        }

        catch (DataAccessException e) {
            throw new ValidationException("An error occured on issue create validation: "
                + e.getLocalizedMessage());

        }
        // The issue is created only when Jira validation passes and no link message was collected.
        // Otherwise both kinds of error are thrown together below.
        if (createValidationResult.isValid() && linkPermissionResult.size() == 0) {

            com.atlassian.jira.bc.issue.IssueService.IssueResult createResult = versionDependentService.create(user, createValidationResult);
            if (createResult.isValid()) {
                if (wrapper.getParentKey() != null && !"".equals(wrapper.getParentKey())) {
                    // Links the parent to the new sub-task using the "jira_subtask_link" link
                    // type.
                    createParentLink(user, parent, createResult);
                }
                if (wrapper.getLinkedIssues() != null) {
                    for (IssueLinkDescription issueLink : wrapper.getLinkedIssues()) {
                        // Records the new key as every link's start key. createIssueLinks later
                        // uses it to look up the source issue.
                        issueLink.setStartKey(createResult.getIssue().getKey());
                    }
                }

                // Labels are applied by issue id after creation, from the row's LABELS cell.
                postProcess(user, createResult.getIssue().getId(), row);

                return contentService.createRowFromIssue(workbook, createResult.getIssue(), true);
            } else {
                // Creation itself failed after validation passed. The exception message lists
                // Jira's errors.
                throw new ValidationException("An error occured on issue create: "
                    + formatErrors(createResult));
            }
        }
        throw new ValidationException("An error occured on issue create: "
            + formatErrors(createValidationResult, linkPermissionResult));
    }

    /**
     * Joins general messages, then field errors, then link messages with ", ", and trims the final
     * separator. Example: messages ["Summary required"], no field errors, links ["bad link X"]
     * give "Summary required, bad link X".
     */
    private String formatErrors(com.atlassian.jira.bc.issue.IssueService.CreateValidationResult validationResult, List<String> linkPermissionResult) {
        StringBuilder errorMsg = new StringBuilder();
        for (String error : validationResult.getErrorCollection().getErrorMessages()) {
            errorMsg.append(error + ", ");
        }
        for (String error : validationResult.getErrorCollection().getErrors().values()) {
            errorMsg.append(error + ", ");
        }
        for (String error : linkPermissionResult) {
            errorMsg.append(error + ", ");
        }
        return errorMsg.toString().replaceAll(", $", "");
    }

    /**
     * Wraps the two checked or parse failures of link creation into ValidationException, so
     * callers see a single exception type.
     */
    private void createIssueLink(ApplicationUser user, IssueLinkDescription issueLink, Issue sourceIssue) {
        IssueLinkParameters issueLinkParameters = new IssueLinkParameters(user, issueLink, sourceIssue);
        try {
            versionDependentService.createIssueLink(issueLinkParameters.source, issueLinkParameters.target, issueLinkParameters.issueLinkTypeId, 1l,
                user);
        } catch (NumberFormatException e) {
            throw new ValidationException("NumberFormatException on issuelink creation.");
        } catch (CreateException e) {
            throw new ValidationException("CreateException on issuelink creation.");
        }
    }

    /**
     * Works out the link's type id and its direction from the row's link description.
     */
    private class IssueLinkParameters {
        private final Long target;
        private final Long source;
        private final Long issueLinkTypeId;

        public IssueLinkParameters(ApplicationUser user, IssueLinkDescription issueLink, Issue sourceIssue) {
            this.issueLinkTypeId = jiraEntityHelper.getIssueLinkTypeId(issueLink.getLinkName());
            String inwardDescription = jiraEntityHelper.getInwardDescription(issueLinkTypeId);
            // If the description is the link type's inward text, the link runs from the target
            // issue to the new issue. For any other description it runs from the new issue to the
            // target.
            if (issueLink.getDescription().equals(inwardDescription)) {
                target = sourceIssue.getId();
                source = versionDependentService.getIssue(user, issueLink.getTargetKey()).getId();
            } else {
                target = versionDependentService.getIssue(user, issueLink.getTargetKey()).getId();
                source = sourceIssue.getId();
            }
        }
    }

    /**
     * Scans every cell but acts only on the LABELS column, and only when its value is not null.
     * Other columns are left unchanged.
     */
    private void postProcess(ApplicationUser user, Long issueId, Row row) {
        for (String columnId : row.getCells().keySet()) {
            ColumnEnum key = ColumnEnum.getById(columnId);
            if (key == ColumnEnum.LABELS) {
                if (row.getCells().get(columnId).getValue() != null) {
                    issueInputParameterService.setLabels(user, issueId, row.getCells().get(columnId).getValue());
                }
            }
        }
    }

    /**
     * Creates a link from the parent to the new issue with the "jira_subtask_link" type id. Errors
     * are converted like those in createIssueLink.
     */
    private void createParentLink(ApplicationUser user, Issue parent, com.atlassian.jira.bc.issue.IssueService.IssueResult createResult) {
        Issue newIssue = createResult.getIssue();
        try {
            versionDependentService.createIssueLink(parent.getId(), newIssue.getId(),
                jiraEntityHelper.getIssueLinkTypeId("jira_subtask_link"), 1l, user);
        } catch (NumberFormatException e) {
            throw new ValidationException("NumberFormatException on issuelink creation.");
        } catch (CreateException e) {
            throw new ValidationException("CreateException on issuelink creation.");
        }

    }

    /*
     * validate if the parent key is valid
     *
     * @param user
     * @param wrapper
     * @throws ValidationException
     */
    private void validateParentInfo(ApplicationUser user, IssueInputParameterWrapper wrapper) {
        // A null or empty parent key passes without any lookup.
        Issue parent;
        if (wrapper.getParentKey() != null && !"".equals(wrapper.getParentKey())) {
            parent = versionDependentService.getIssue(user, wrapper.getParentKey());
            if (parent == null) {
                throw new ValidationException("Please select a valid parent issue!");
            }
        }
    }

    /**
     * Check if the current row contains assignee value, if not and unassigned issues are not allowed, populate it with the current
     * user name as this replicates the Jira UI actions.
     *
     * @param user
     * @param row
     */
    private void populateRowWithAssignee(ApplicationUser user, Row row) {
        // A missing assignee cell is created and stored, so the row always has an assignee entry
        // afterwards. The user's name is written only when the value is null or empty and
        // unassigned issues are not allowed.
        boolean allowUnassigned = appProps.getOption("jira.option.allowunassigned");
        Cell assigneeCell = row.getCells().get(ColumnEnum.ASSIGNE.getId());
        if (assigneeCell == null) {
            assigneeCell = new Cell();
            row.getCells().put(ColumnEnum.ASSIGNE.getId(), assigneeCell);
        }
        if (Strings.isNullOrEmpty((String) assigneeCell.getValue())) {
            // if unassigned assignment is not allowed in JIRA
            if (!allowUnassigned) {
                assigneeCell.setValue(user.getName());
            }
        }

    }

    /**
     * Overwrite whatever value is present in excel with the current user name as reporter.
     *
     * @param user
     * @param row
     */
    private void populateRowWithReporter(ApplicationUser user, Row row) {
        // The whole cell is replaced, not just its value, so the reporter cell holds only the
        // user's name.
        Cell reporterCell = new Cell();
        reporterCell.setValue(user.getName());
        row.getCells().put(ColumnEnum.REPORTER.getId(), reporterCell);
    }

    /**
     * Builds update parameters for the given issue id, validates them, updates, and returns a row
     * rebuilt from the updated issue. Any failure is thrown as ValidationException with the
     * formatted errors.
     */
    @Override
    public Row editIssue(final ApplicationUser user, Workbook workbook, final Row row, final Long issueId) {

        IssueInputParameterWrapper wrapper = issueInputParameterService.createParameters(user, row, issueId, workbook);
        IssueInputParameters inputParams = wrapper.getParams();
        com.atlassian.jira.bc.issue.IssueService.UpdateValidationResult updateValidationResult = null;
        try {
            // update using the service
            updateValidationResult = versionDependentService.validateUpdate(user, issueId, inputParams);
        } catch (DataAccessException e) {
            throw new ValidationException("An error occured on issue update: " + e.getLocalizedMessage());
        }
        if (updateValidationResult.isValid()) {
            // The user's custom properties for this workbook decide whether notifications are sent
            // for the update.
            PropertySetup setup = propertyService.getCustomPropertiesForUser(user, workbook);
            com.atlassian.jira.bc.issue.IssueService.IssueResult updateResult = null;
            // A null setting counts as false, so notifications are suppressed only when the
            // setting is explicitly true.
            if (setup.getSupressNotificationOnUpdate() != null && setup.getSupressNotificationOnUpdate()) {
                updateResult = versionDependentService.update(user, updateValidationResult, EventDispatchOption.ISSUE_UPDATED, false);
            }else{
                updateResult = versionDependentService.update(user, updateValidationResult);
            }

            if (updateResult.isValid()) {
                return contentService.createRowFromIssue(workbook, updateResult.getIssue(), true);
            } else {

                throw new ValidationException("An error occured on issue update: "
                    + formatErrors(updateResult));
            }
        } else
            throw new ValidationException("An error occured on issue update: "
                + formatErrors(updateValidationResult));

    }

    /**
     * Per-row flags set by processRowAsParentCandidate and read by doValidateOrUpdate. One
     * instance is reused and reset at the start of each row.
     */
    private class ParentInfo {
        boolean autoParentAttached = false;
        boolean projectNotMatch = false;

        public void resetValuesToDefault() {
            this.autoParentAttached = false;
            this.projectNotMatch = false;

        }
    }

    /**
     * Maps, checks and validates pasted rows in order, adding one wrapper per processed row to
     * results. Rows with an id go through editIssuesFromClipboard, which performs the update
     * itself rather than only validating it. Returns false at the first row with a general error,
     * leaving the later rows unprocessed and unreported.
     */
    @Override
    public boolean validateIssuesFromClipboard(ApplicationUser user, Workbook wb, List<Row> rows, List<RowValidationWrapper> results)
        throws ColumnLayoutStorageException, FieldException {
        int rowIndex = 0;
        List<Column> allColumns = columnService.getAllColumns(user, false, true);
        String lastPossibleParentsProject = null;
        Map<String, Set<String>> standardIssueTypes = new HashMap<String, Set<String>>();
        Map<String, Set<String>> subtaskTypes = new HashMap<String, Set<String>>();
        ParentInfo parentInfo = new ParentInfo();

        List<String> virtualIDList = new ArrayList<String>();

        // Virtual IDs are collected only when the first row has the virtual ID column (looked up
        // by its label). In that case each row's value is added as text, in row order.
        if (rows.get(0) == null || rows.get(0).getCells() == null
            || (!rows.get(0).getCells().containsKey(columnConstant.getVirtualId().getLabel()))) {
        } else {
            for (Row row : rows) {
                Object cellValue = row.getCells().get(columnConstant.getVirtualId().getLabel()).getValue();

                virtualIDList.add(cellValue.toString());

            }
        }

        for (Row row : rows) {
            // Clears the flags left by the previous row so that they cannot leak into this one.
            parentInfo.resetValuesToDefault();
            RowValidationWrapper response = columnService.mapColumnNames(rowIndex, row, wb, allColumns, true);
            Map<String, Cell> cells = response.getCells();
            // Parent tracking needs both the project and the issue type, so rows missing either
            // leave the last candidate project unchanged.
            if (cells.containsKey(ColumnEnum.PROJECT.getId()) && cells.containsKey(ColumnEnum.ISSUE_TYPE.getId())) {

                lastPossibleParentsProject = processRowAsParentCandidate(lastPossibleParentsProject, standardIssueTypes, subtaskTypes, parentInfo,
                    cells);

            }
            // Rows with an id are updated here; rows without one are only validated.
            RowValidationWrapper wrapper = doValidateOrUpdate(user, wb, rowIndex, allColumns, parentInfo, row, response, cells, virtualIDList);

            results.add(wrapper);
            // Row-level or cell-level errors that are not general are kept in results, and
            // processing goes on with the next row.
            if (wrapper.hasError()) {
                if (wrapper.isGeneralError()) {
                    return false;
                }
            }
            rowIndex++;
        }

        return true;
    }

    /**
     * Routes the row to create validation or to update by whether it has an id. The parent flags
     * are then copied onto the returned wrapper.
     */
    private RowValidationWrapper doValidateOrUpdate(ApplicationUser user, Workbook wb, int rowIndex, List<Column> allColumns, ParentInfo parentInfo,
        Row row, RowValidationWrapper response, Map<String, Cell> cells, List<String> virtualIDList) {
        RowValidationWrapper wrapper = null;
        if (row.getId() == null) {

            wrapper = validateIssueCreateFromClipboard(user, wb, allColumns, row, rowIndex, response, virtualIDList);
        } else {
            wrapper = editIssuesFromClipboard(user, wb, allColumns, row, rowIndex, response);
        }
        wrapper.setAutoParentAttached(parentInfo.autoParentAttached);
        // The error is keyed by the project cell's clipboard name. That cell exists, because the
        // flag is set only for rows with a project column.
        if (parentInfo.projectNotMatch) {
            wrapper.getErrors().getCellErrors().put(cells.get(ColumnEnum.PROJECT.getId()).getClipboardName(),
                "Parent of sub-task is in a different project.");
        }
        return wrapper;

    }

    /**
     * Returns the project of the latest row whose type is a standard issue type there. Example:
     * row 1 is project P, type Story, so the result is P. Row 2 is P, Sub-task, without a parent,
     * so it gets the "MOCK" parent and the flag. Row 3 is Q, Sub-task, so projectNotMatch is set.
     * A project name that does not resolve leaves everything unchanged.
     */
    private String processRowAsParentCandidate(String lastPossibleParentsProject, Map<String, Set<String>> standardIssueTypes,
        Map<String, Set<String>> subtaskTypes, ParentInfo parentInfo, Map<String, Cell> cells) {
        String projectName = String.valueOf(cells.get(ColumnEnum.PROJECT.getId()).getValue());
        Project project = ComponentAccessor.getProjectManager().getProjectObjByName(projectName);
        if (project != null) {

            // The type sets are cached per project name for the whole call, so each project's
            // types are fetched once.
            if (standardIssueTypes.containsKey(projectName) == false) {
                standardIssueTypes.put(projectName, jiraEntityHelper.getIssueTypesForProject(project));

            }
            String issueType = String.valueOf(cells.get(ColumnEnum.ISSUE_TYPE.getId()).getValue());

            // Only a standard type updates the candidate. A sub-task row keeps the previous
            // candidate, so several sub-tasks in a row share one parent.
            if (standardIssueTypes.get(projectName).contains(issueType)) {
                lastPossibleParentsProject = projectName;

            }

            // An explicit non-empty parent value wins, and no placeholder is considered.
            boolean parentColumnPresent = cells.containsKey(ColumnEnum.PARENT.getId()) && !"".equals(cells.get(ColumnEnum.PARENT.getId()).getValue());

            if (parentColumnPresent == false) {
                if (subtaskTypes.containsKey(projectName) == false) {
                    subtaskTypes.put(projectName, jiraEntityHelper.getSubtaskTypesForProject(project));
                }

                if (subtaskTypes.get(projectName).contains(issueType)) {

                    // attach a placeholder parent if the last parent candidate is in the same project
                    if (lastPossibleParentsProject != null && lastPossibleParentsProject.equals(projectName)) {
                        Cell parentCell = new Cell();
                        parentCell.setValue("MOCK");
                        cells.put(ColumnEnum.PARENT.getId(), parentCell);
                        parentInfo.autoParentAttached = true;
                    } else if (lastPossibleParentsProject != null && !lastPossibleParentsProject.equals(projectName)) {
                        // No flag is set when there is no candidate project yet, so such a
                        // sub-task gets neither a placeholder nor an error.
                        parentInfo.projectNotMatch = true;
                    }
                }
            }

        }
        // The caller stores this value and passes it back in for the next row.
        return lastPossibleParentsProject;
    }

    /*
     * Validate issue creation from clipboard row
     *
     * @param user
     * @param workbook
     * @param allColumns
     * @param row
     * @param rowIndex
     * @param response
     * @return
     */

    @Override
    public RowValidationWrapper validateIssueCreateFromClipboard(ApplicationUser user, Workbook workbook, List<Column> allColumns, Row row, int rowIndex,
        RowValidationWrapper response, List<String> virtualIDList) {
        // Validates a create without creating anything. Cell, link and parent problems are
        // recorded on the response, which is returned in all cases.
        response.setSourceRow(row);
        response.getErrors().setRowIndex(rowIndex);
        // Errors from column mapping mark the row as a general error, which makes
        // validateIssuesFromClipboard stop.
        if (response.hasError()) {
            response.setGeneralError(true);
            return response;
        }
        // Runs before the row's cells are replaced with the mapped cells on the next line.
        populateRowWithReporter(user, row);
        row.setCells(response.getCells());
        IssueInputParameterWrapper wrapper = issueInputParameterService.createParametersFromClipboard(user, row, null, response);
        // Errors from parameter building are returned without the general flag, so the batch
        // continues with the next row.
        if (response.hasError()) {
            return response;
        }
        // validateIssueLinks reads this list to accept targets that are rows of the same paste.
        wrapper.setVirtualIDList(virtualIDList);
        IssueInputParameters inputParams = wrapper.getParams();
        com.atlassian.jira.bc.issue.IssueService.CreateValidationResult createValidationResult = null;
        Issue parent = null;
        try {
            if (wrapper.getLinkedIssues() != null) {
                // Link errors are put on the LINKED_ISSUES cell, and validation goes on so that
                // other errors are reported too.
                List<IssueLinkErrorDescription> issueLinkErrors = validateIssueLinks(user, wrapper);
                if (!issueLinkErrors.isEmpty()) {
                    String formattedErrorMsg = formatLinkErrorMessage(issueLinkErrors);
                    response.getErrors().getCellErrors().put(response.getCells().get(ColumnEnum.LINKED_ISSUES.getId()).getClipboardName(),
                        formattedErrorMsg);
                }
            }
            if (wrapper.getParentKey() != null && !"".equals(wrapper.getParentKey())) {
                Long parentId = null;
                // The placeholder is not looked up. Its real parent is filled in at import from
                // the nearest earlier created standard issue.
                if ("MOCK".equals(wrapper.getParentKey())) {
                    // the parent will be determined just in time
                    parentId = 1l;
                } else {
                    parent = versionDependentService.getIssue(user, wrapper.getParentKey());
                    // An unknown parent stops validation for this row after putting a cell error
                    // on the PARENT cell.
                    if (parent == null) {
                        response.getErrors().getCellErrors()
                            .put(response.getCells().get(ColumnEnum.PARENT.getId()).getClipboardName(),
                                i18nResolver.getText(INVALID_PARENT));
                        return response;
                    } else {
                        parentId = parent.getId();
                    }

                }
                createValidationResult = versionDependentService.validateSubTaskCreate(user, parentId, inputParams);
            } else {
                createValidationResult = versionDependentService.validateCreate(user, inputParams);
            }
        }

        catch (DataAccessException e) {
            // The error becomes a row error. createValidationResult stays null, so no Jira
            // validation errors are added below.
            response.getErrors().getRowErrors().add(e.getLocalizedMessage());

        }

        // The result is null only after a DataAccessException.
        if (createValidationResult != null) {
            if (createValidationResult.isValid()) {
                // imported fine

            } else {
                extractErrors(createValidationResult, response, row);
            }
        }

        return response;
    }

    /**
     * Returns every problem found, in link order. A single link can produce two errors: one for
     * its target and one for its link name or description.
     */
    private List<IssueLinkErrorDescription> validateIssueLinks(ApplicationUser user, IssueInputParameterWrapper wrapper) {
        List<IssueLinkErrorDescription> errors = new ArrayList<IssueLinkErrorDescription>();
        List<String> virtualIDList = wrapper.getVirtualIDList();

        for (IssueLinkDescription issueLink : wrapper.getLinkedIssues()) {
            Issue linked = versionDependentService.getIssue(user, issueLink.getTargetKey());
            if (linked == null) {
                if (!issueLink.isNewIssue()) {
                    errors.add(new IssueLinkErrorDescription(IssueLinkErrorType.INVALID_TARGET_KEY, issueLink.getTargetKey()));
                } else {
                    // A missing target marked as a new issue is accepted only when its key is
                    // exactly, case-sensitively, one of the pasted virtual IDs.
                    if (!virtualIDList.contains(issueLink.getTargetKey())) {
                        errors.add(new IssueLinkErrorDescription(IssueLinkErrorType.INVALID_TARGET_KEY, issueLink.getTargetKey()));
                    }
                }

            } else if (!versionDependentService.hasLinkPermission(linked, user)) {
                errors.add(new IssueLinkErrorDescription(IssueLinkErrorType.INVALID_LINK_PERMISSION, issueLink.getTargetKey()));
            }
            long issueLinkTypeId = jiraEntityHelper.getIssueLinkTypeId(issueLink.getLinkName());
            // A type id of -1 is treated as an unknown link name, so the description is not
            // checked for that link.
            if (issueLinkTypeId == -1l) {
                errors.add(new IssueLinkErrorDescription(IssueLinkErrorType.INVALID_LINK_NAME, issueLink.getLinkName()));
            } else if (!jiraEntityHelper.getInwardDescription(issueLinkTypeId).equals(issueLink.getDescription())
                && !jiraEntityHelper.getOutwardDescription(issueLinkTypeId).equals(issueLink.getDescription())) {
                // The description must equal either the inward or the outward text of the link
                // type.
                errors.add(new IssueLinkErrorDescription(IssueLinkErrorType.INVALID_DESCRIPTION, issueLink.getDescription()));
            }
        }
        return errors;
    }

    /**
     * Each error's i18n template is formatted with its extra info and followed by "\n". The result
     * therefore ends with a newline when the list is not empty.
     */
    private String formatLinkErrorMessage(List<IssueLinkErrorDescription> errors) {
        StringBuilder errorSB = new StringBuilder();
        for (IssueLinkErrorDescription errorDescription : errors) {
            errorSB.append(String.format(i18nResolver.getText(errorDescription.getErrorLanguageKey()), errorDescription.getAdditionalInfo()));
            errorSB.append("\n");
        }
        return errorSB.toString();
    }

    /*
     * Edit issue from excel row
     *
     * @param user
     * @param workbook
     * @param allColumns
     * @param row
     * @param response
     * @return
     */
    @Override
    public RowValidationWrapper editIssuesFromClipboard(ApplicationUser user, Workbook workbook, List<Column> allColumns, Row row, int rowIndex,
        RowValidationWrapper response) {
        // Despite the validation setup, a valid row is actually updated here. Failures are
        // recorded on the response, not thrown.
        response.setSourceRow(row);
        response.getErrors().setRowIndex(rowIndex);
        if (response.hasError()) {
            response.setGeneralError(true);
            return response;
        }
        row.setCells(response.getCells());
        IssueInputParameterWrapper wrapper = issueInputParameterService.createParametersFromClipboard(user, row, row.getId(), response);
        if (response.hasError()) {
            return response;
        }
        IssueInputParameters inputParams = wrapper.getParams();
        com.atlassian.jira.bc.issue.IssueService.UpdateValidationResult updateValidationResult = null;
        try {
            // update using the service
            updateValidationResult = versionDependentService.validateUpdate(user, row.getId(), inputParams);
        } catch (DataAccessException e) {
            response.getErrors().getRowErrors().add(e.getLocalizedMessage());
            return response;
        }
        if (updateValidationResult.isValid()) {
            // Always uses the default update call; the notification-suppression property that
            // editIssue reads is not consulted here.
            com.atlassian.jira.bc.issue.IssueService.IssueResult updateResult = versionDependentService.update(user, updateValidationResult);
            if (updateResult.isValid()) {
                // imported fine

            } else {
                extractErrors(updateResult, response, row);
            }
        } else {
            extractErrors(updateValidationResult, response, row);
        }

        return response;
    }

    /**
     * Deletes each requested issue along with the issues reachable through its outward links.
     * Errors are collected per id in the response.
     */
    @Override
    public DeleteResponse deleteIssuesWithChildren(ApplicationUser user, List<Long> issueIds) {
        DeleteResponse response = new DeleteResponse();
        List<Long> deleted = new ArrayList<Long>();
        for (Long issueId : issueIds) {
            // Skips ids already handled as part of an earlier issue's tree, including ids whose
            // deletion failed validation.
            if (deleted.contains(issueId)) {
                continue;
            }
            MutableIssue issue = versionDependentService.getIssue(user, issueId);
            if (issue == null) {
                response.getErrors().put(issueId, "Issue not found: " + issueId);
                continue;
            }
            // The same deleted list is shared across all requested ids, so a child reached from
            // two roots is handled once.
            deleteIssueWithChildren(user, deleted, issueId, response);
        }
        return response;
    }

    /**
     * Depth-first over all outward links: each linked issue, along with its own links, is deleted
     * before the issue itself. Every id reached is added to deleted, and an id already there is not
     * visited again, so links that form a cycle end.
     */
    private DeleteResponse deleteIssueWithChildren(ApplicationUser user, List<Long> deleted, Long issueId, DeleteResponse response) {
        // Creates a response when none is given, so the recursion always has one to add errors to.
        if (response == null) {
            response = new DeleteResponse();
        }
        // The id is marked before its children are visited, which stops a link cycle back to this
        // issue.
        if (deleted != null) {
            deleted.add(issueId);
        }
        for (IssueLink link : issueLinkManager.getOutwardLinks(issueId)) {
            Issue child = link.getDestinationObject();
            if (child != null && (deleted == null || !deleted.contains(child.getId()))) {
                deleteIssueWithChildren(user, deleted, child.getId(), response);
            }
        }
        // The issue is deleted only after all its unvisited children have been handled.
        deleteIssue(user, issueId, response);
        return response;
    }

    /**
     * Deletes the issue if validation passes, or records the formatted errors under its id.
     * Notification suppression follows the user's delete setting.
     */
    private void deleteIssue(ApplicationUser user, Long issueId, DeleteResponse response) {
        com.atlassian.jira.bc.issue.IssueService.DeleteValidationResult validationResult = versionDependentService.validateDelete(user, issueId);
        if (validationResult.isValid()) {
            // No workbook is passed when reading the properties; a null delete setting counts as
            // false.
            PropertySetup setup = propertyService.getCustomPropertiesForUser(user, null);
            if (setup.getSupressNotificationOnDelete() != null && setup.getSupressNotificationOnDelete()) {
                versionDependentService.delete(user, validationResult, EventDispatchOption.ISSUE_DELETED, false);
            }else{
                versionDependentService.delete(user, validationResult);
            }
        } else {
            // A failed validation does not stop the traversal; the other issues are still
            // processed.
            response.getErrors().put(issueId, formatErrors(validationResult));
        }
    }

    /**
     * Sorts Jira's errors onto the response. A field error whose key matches one of the row's
     * cells goes to that cell's clipboard name. Any other field error, and every general message,
     * becomes a row error.
     */
    private void extractErrors(com.atlassian.jira.bc.issue.IssueService.IssueValidationResult validationResult, RowValidationWrapper response, Row row) {
        if (validationResult.getErrorCollection().getErrors() != null) {

            for (String cKey : validationResult.getErrorCollection().getErrors().keySet()) {
                // Example: a field error under key "k", where the row has a cell "k" with
                // clipboard name "Title", becomes the cell error "Title".
                if (row.getCells().containsKey(cKey)) {
                    response.getErrors().getCellErrors()
                        .put(row.getCells().get(cKey).getClipboardName(), validationResult.getErrorCollection().getErrors().get(cKey));
                } else {
                    response.getErrors().getRowErrors().add(validationResult.getErrorCollection().getErrors().get(cKey));
                }
            }
        }
        if (validationResult.getErrorCollection().getErrorMessages() != null) {

            // General messages are added after the field errors, in the order the collection gives
            // them.
            response.getErrors().getRowErrors().addAll(validationResult.getErrorCollection().getErrorMessages());
        }
    }

    /**
     * Joins general messages, then field errors, with ", " and trims the final separator. Used for
     * update, create and delete results.
     */
    private String formatErrors(com.atlassian.jira.bc.issue.IssueService.IssueValidationResult validationResult) {
        StringBuilder errorMsg = new StringBuilder();
        for (String error : validationResult.getErrorCollection().getErrorMessages()) {
            errorMsg.append(error + ", ");
        }
        for (String error : validationResult.getErrorCollection().getErrors().values()) {
            errorMsg.append(error + ", ");
        }
        return errorMsg.toString().replaceAll(", $", "");
    }

}
