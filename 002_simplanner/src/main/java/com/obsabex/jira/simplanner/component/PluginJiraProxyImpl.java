/*
 * Turns edits made in a planning table into Jira issue operations: it creates, edits, deletes,
 * links, ranks and re-parents epics, stories and subtasks, and it reads versions and the rank
 * field. A single table edit goes through processData, which sends it to issue create or edit, or,
 * for a board's dynamic columns, to a "same-line" subtask that hangs under the row's issue.
 * processMultiple runs a batch of such edits in order, so rows created earlier in the batch can
 * act as parents of later ones, and then rebuilds every row for the response. Most create and
 * update paths validate before they write, and they end by recomputing the parent's estimate from
 * its subtasks when auto-estimation is on. Errors are gathered as strings in an ActionResult
 * rather than thrown.
 */
package com.obsabex.jira.simplanner.component;

import static com.obsabex.jira.simplanner.component.IssueInputParameterHelperImpl.IssueInputParamType.SAME_LINE_SUBTASK_CREATE;
import static com.obsabex.jira.simplanner.component.IssueInputParameterHelperImpl.IssueInputParamType.SAME_LINE_SUBTASK_EDIT;
import static com.obsabex.jira.simplanner.component.IssueInputParameterHelperImpl.IssueInputParamType.SIMPLE_ISSUE_CREATE;
import static com.obsabex.jira.simplanner.component.IssueInputParameterHelperImpl.IssueInputParamType.SIMPLE_ISSUE_EDIT;

import com.atlassian.greenhopper.api.rank.RankService;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.bc.project.version.VersionService;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.exception.CreateException;
import com.atlassian.jira.exception.RemoveException;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.issue.link.IssueLink;
import com.atlassian.jira.issue.link.IssueLinkManager;
import com.atlassian.jira.issue.util.DefaultIssueChangeHolder;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.version.Version;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.obsabex.jira.simplanner.component.TableContentBuilderImpl.PlangleColumn;
import com.obsabex.jira.simplanner.optional.JiraVersionDependentService;
import com.obsabex.jira.simplanner.optional.JiraVersionDependentServiceAccessor;
import com.obsabex.jira.simplanner.pojo.ActionResult;
import com.obsabex.jira.simplanner.pojo.ActivityColumnConfig;
import com.obsabex.jira.simplanner.pojo.MigrateData;
import com.obsabex.jira.simplanner.pojo.PlangleVersion;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.QuickSubtask;
import com.obsabex.jira.simplanner.pojo.Row;
import com.obsabex.jira.simplanner.pojo.RowWrapper;
import com.obsabex.jira.simplanner.pojo.SimpleModifyData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PluginJiraProxyImpl implements PluginJiraProxy {

    /**
     * Link type names that issueHelper resolves to link type ids: the subtask link joins a story
     * or row issue to its subtasks, and the epic link joins an epic to a story.
     */
    private static final String JIRA_SUBTASK_LINK = "jira_subtask_link";
    private static final String EPIC_STORY_LINK = "Epic-Story Link";

    private final IssueService issueService;
    private final IssueLinkManager issueLinkManager;
    private final CustomFieldManager customFieldManager;
    private final RankService rankService;

    private final IssueInputParameterHelper paramHelper;
    private final PluginSettingsHelper settingsHelper;
    private final PluginIssueHelper issueHelper;
    private final HistoryService historyService;
    /**
     * Resolved once in the constructor; every issue lookup, validation, write, link and rank call
     * below goes through this service rather than through issueService directly.
     */
    private final JiraVersionDependentService versionDependentService;

    public PluginJiraProxyImpl(final IssueService issueService, final CustomFieldManager customFieldManager, final IssueLinkManager issueLinkManager, final RankService rankService,
            final IssueInputParameterHelper paramHelper, final PluginSettingsHelper settingsHelper, final PluginIssueHelper issueHelper, final HistoryService historyService,
            final JiraVersionDependentServiceAccessor jiraVersionDependentServiceAccessor) {

        this.issueService = issueService;
        this.issueLinkManager = issueLinkManager;
        this.customFieldManager = customFieldManager;
        this.rankService = rankService;
        this.settingsHelper = settingsHelper;
        this.paramHelper = paramHelper;
        this.issueHelper = issueHelper;
        this.historyService = historyService;
        this.versionDependentService = jiraVersionDependentServiceAccessor.getJiraVersionDependentService();
    }

    @Override
    public ActionResult processData(final PostData data, final ApplicationUser user, String historyGroupId) {
        // Stays null for a new row; findSubTaskForStory is then handed a null issue.
        MutableIssue issue = null;
        if (data.getModifiedRow().getId() != null) {
            issue = versionDependentService.getIssue(user, data.getModifiedRow().getId());
        }
        ActionResult result = new ActionResult();
        validateChange(result, data);
        if (!result.hasErrors()) {
            if (settingsHelper.getDynamicColumnNamesForBoard(data.getBoardId()).contains(data.getColumn())) {
                Issue subtask = issueHelper.findSubTaskForStory(issue, data);
                if (subtask == null) {
                    result = createSameLineSubtask(data, user);
                } else {
                    if (data.getModifiedRow().getDynamicColumns().get(data.getColumn()) == null) {
                        result = deleteIssue(user, subtask.getId(), data, null);
                    } else {
                        result = editSameLineSubtask(data, subtask.getId(), user, historyGroupId);
                    }
                }
            } else {
                if (data.getModifiedRow().getId() == null) {
                    result = createIssue(user, data);
                } else {
                    result = editIssue(data, user, historyGroupId);
                }
            }
        }
        return result;
    }

    /**
     * Rows are handled in list order, so a new row can find its parent only among rows processed
     * before it. After the first pass, the second pass rebuilds every row from the current issue
     * data and wraps it for the response, whatever the outcome of that row's edit.
     */
    @Override
    public ActionResult processMultiple(final List<PostData> data, final ApplicationUser user, String historyGroupId) {
        ActionResult result = new ActionResult();
        List<PostData> processed = new ArrayList<>();

        for (PostData pdata : data) {
            // Only batches of two or more rows are inferred, and only for rows that have neither a
            // parent id nor an issue key, which are rows not yet in Jira such as a pasted block. A
            // single row keeps the column and parent that the client sent.
            if (data.size() > 1 && pdata.getParentId() == null && pdata.getModifiedRow().getIssueKey() == null) {
                populateData(pdata, processed);
            }

            ActionResult subResult =  processData(pdata, user, historyGroupId);

            // A created issue writes its id back into both the post data and the row. That is how
            // findClosestParentId can return it as a parent for later rows in the batch, and why
            // the row is later flagged for the client as newly created.
            if (subResult.getIssueResult() != null) {
                pdata.setIssueId(subResult.getIssueResult().getId());
                pdata.getModifiedRow().setId(subResult.getIssueResult().getId());
                pdata.setCreate(true);
            }

            processed.add(pdata);
            result.getErrors().addAll(subResult.getErrors());
            String modifiedColumn = pdata.getColumn();
            // When nothing was created and the edit was to one of these structural or descriptive
            // columns, a full table reload is not requested. Any single such row in the batch
            // turns the reload off.
            if (subResult.getIssueResult() == null && (PlangleColumn.DESCRIPTION.getName().equals(modifiedColumn)
                    || PlangleColumn.ISSUE_TYPE.getName().equals(modifiedColumn) 
                    || PlangleColumn.PM_TYPE.getName().equals(modifiedColumn) 
                    || PlangleColumn.EPIC.getName().equals(modifiedColumn) 
                    || PlangleColumn.STORY.getName().equals(modifiedColumn) 
                    || PlangleColumn.SUBTASK.getName().equals(modifiedColumn))) {
                result.setReloadTable(false);
            }
        }
        // Edited rows carry no issue result, so their id comes from the row's real id.
        for (PostData pdata : data) {
            if (pdata.getIssueId() == null) {
                pdata.setIssueId(pdata.getModifiedRow().getRealId());
            }

            // The sprint id, uid and parent epic are read before createRow replaces the row,
            // because the rebuilt row may lack them. A parent epic on the row is preferred over
            // the batch parent id.
            Long uid = pdata.getModifiedRow().getUid();
            Long sprintId = pdata.getModifiedRow().getSprintId();
            Long parentEpicId = pdata.getModifiedRow().getParentEpicId() != null ? pdata.getModifiedRow().getParentEpicId() : pdata.getParentId();
            // A null from createRow keeps the posted row; in either case the saved values are put
            // back onto it.
            Row newRow = PluginComponentManager.getTableBuilder().createRow(pdata, user);
            if (newRow != null) {
                pdata.setModifiedRow(newRow);
            }
            pdata.getModifiedRow().setSprintId(sprintId);
            pdata.getModifiedRow().setUid(uid);
            // A null or -1 parent epic on the rebuilt row counts as none, so the saved value fills
            // it in.
            if (pdata.getModifiedRow().getParentEpicId() == null || pdata.getModifiedRow().getParentEpicId() == -1) {
                pdata.getModifiedRow().setParentEpicId(parentEpicId);
            }

            RowWrapper rowWrapper = new RowWrapper();
            rowWrapper.setRow(pdata.getModifiedRow());
            rowWrapper.setRowBoundIndex(pdata.getRowBoundIndex());
            rowWrapper.setCreate(pdata.isCreate());
            result.getRows().add(rowWrapper);
        }

        return result;
    }

    /**
     * Infers the column and parent of a new row from which summary cell is filled. An epic cell
     * makes it an epic. A story cell makes it a story under the nearest earlier epic row in the
     * batch, or under the client's closest epic id. A subtask cell with no epic makes it a subtask
     * under the nearest earlier story, or the client's closest story id. A row with both story and
     * subtask filled ends up as a subtask, because the second check runs after the first and
     * overrides it.
     */
    private void populateData(PostData pdata, List<PostData> parentData) {
        Row row = pdata.getModifiedRow();
        if (row.getEpic() != null) {
            pdata.setColumn(PlangleColumn.EPIC.getName());
        } else if (row.getStory() != null) {
            pdata.setColumn(PlangleColumn.STORY.getName());
            pdata.setParentId(findClosestParentId(PlangleColumn.EPIC, parentData));
            if (pdata.getParentId() == null) {
                pdata.setParentId(pdata.getClosestEpicId());
            }
        }
        // Not chained with else, so this check runs even after the story branch has set the
        // column.
        if (row.getEpic() == null && row.getSubtask() != null) {
            pdata.setColumn(PlangleColumn.SUBTASK.getName());
            pdata.setParentId(findClosestParentId(PlangleColumn.STORY, parentData));
            if (pdata.getParentId() == null) {
                pdata.setParentId(pdata.getClosestStoryId());
            }
        }
    }

    /**
     * Walks the already processed rows from the newest back and returns the id of the first row
     * whose cell for the parent type is non-empty. For example, with processed rows [epic E1,
     * story S1, epic E2], a search for an epic parent returns E2's id. It returns null when no
     * such row exists or when the list is empty.
     */
    private Long findClosestParentId(PlangleColumn parentType, List<PostData> parentData) {
        for (int i = parentData.size() - 1; i >= 0; i--) {
            PostData possibleParent = parentData.get(i);
            String summary = null;

            if (parentType == PlangleColumn.EPIC) {
                summary = possibleParent.getModifiedRow().getEpic();
            } else if (parentType == PlangleColumn.STORY) {
                summary = possibleParent.getModifiedRow().getStory();
            } else if (parentType == PlangleColumn.SUBTASK) {
                summary = possibleParent.getModifiedRow().getSubtask();
            }

            if (summary != null && !summary.isEmpty()) {
                // The id may itself be null if that row's own create failed, because
                // processMultiple copies ids back only on success.
                return possibleParent.getModifiedRow().getId();
            }
        }
        return null;
    }

    @Override
    public ActionResult editIssue(final PostData data, final ApplicationUser user, String historyGroupId) {
        ActionResult result = new ActionResult();
        // Fetched before the update and used only for its issue type and for setPmTypeForIssue.
        MutableIssue issue = versionDependentService.getIssue(user, data.getModifiedRow().getId());
        List<String> dynamicColumns = settingsHelper.getDynamicColumnNamesForBoard(data.getBoardId());

        IssueInputParameters issueInputParameters = paramHelper.buildIssueInputParameterByType(SIMPLE_ISSUE_EDIT, data, user);

        Long id = data.getModifiedRow().getId();
        IssueService.UpdateValidationResult updateValidationResult = versionDependentService.validateUpdate(user, id, issueInputParameters);
        if (updateValidationResult.isValid()) {
            if (historyGroupId != null) {
                // A copy of the pending changes is taken before the update runs, so the recorded
                // values describe this change. An "id" entry with the same old and new value tells
                // the undo history which issue the fields belong to, and copying into a HashMap
                // keeps that extra entry out of the issue's own map.
                Map<String, ModifiedValue> fields = new HashMap<>(updateValidationResult.getIssue().getModifiedFields());
                fields.put("id", new ModifiedValue(data.getModifiedRow().getId(), data.getModifiedRow().getId()));
                historyService.addUndoHistory(historyGroupId, fields);
            }

            IssueService.IssueResult updateResult = versionDependentService.update(user, updateValidationResult);
            if (updateResult.isValid()) {

                // These same-line subtask changes go through processData with no history group, so
                // they are not added to undo history. Each call overwrites data's column, so the
                // edited column is put back for setPmTypeForIssue below and for the caller.
                String editedColumn = data.getColumn();
                for (String column : data.getModifiedRow().getDynamicColumns().keySet()) {
                    if (dynamicColumns.contains(column) && data.getModifiedRow().getDynamicColumns().get(column) != null) {
                        data.setColumn(column);
                        result.getErrors().addAll(processData(data, user, null).getErrors());
                    }
                }
                data.setColumn(editedColumn);
                // The issue type check uses the issue as it was fetched before this update.
                if (issueHelper.getSubtaskTypeNames().contains(issue.getIssueTypeObject().getName())) {
                    String pmTypeAttributeName = settingsHelper.getSelectedPMTypeAttribute(data.getBoardId(), data.getProjectNames());
                    if (pmTypeAttributeName != null && !pmTypeAttributeName.isEmpty()) {
                        setPmTypeForIssue(issue, pmTypeAttributeName, data);
                    }
                    if (data.isAutoEstimate()) {
                        updateParentWithEstimation(user, issue, null, data);
                    }
                }
            } else {
                result.setErrors(createErrorContainer(updateResult));
            }
        } else {
            result.setErrors(createErrorContainer(updateValidationResult));
        }
        return result;
    }

    @Override
    public ActionResult createIssue(final ApplicationUser user, final PostData data) {
        ActionResult result = new ActionResult();
        List<String> dynamicColumns = settingsHelper.getDynamicColumnNamesForBoard(data.getBoardId());
        if (!PlangleColumn.EPIC.getName().equals(data.getColumn()) && !PlangleColumn.STORY.getName().equals(data.getColumn())
                && !PlangleColumn.SUBTASK.getName().equals(data.getColumn())) {
            result.getErrors().add("Cannot create issue from column: " + data.getColumn());
        }
        if (data.getProjectId() == null) {
            result.getErrors().add("Please provide a projectId.");
        }

        if (!result.hasErrors()) {

            IssueInputParameters issueInputParameters = paramHelper.buildIssueInputParameterByType(SIMPLE_ISSUE_CREATE, data, user);

            Long parentId = data.getParentId();

            IssueService.CreateValidationResult createValidationResult = null;
            if (PlangleColumn.SUBTASK.getName().equals(data.getColumn())) {
                createValidationResult = versionDependentService.validateSubTaskCreate(user, parentId, issueInputParameters);
            } else {
                createValidationResult = versionDependentService.validateCreate(user, issueInputParameters);
            }

            if (createValidationResult.isValid()) {
                IssueService.IssueResult createResult = versionDependentService.create(user, createValidationResult);
                if (createResult.isValid()) {
                    // By this point the issue already exists. When the link type cannot be
                    // resolved or linking throws, the method returns at once with an error, and
                    // ranking, the same-line subtasks and estimation are all skipped for this
                    // issue.
                    if (parentId != null && parentId > 0) {
                        Issue newIssue = createResult.getIssue();
                        try {

                            Long issueLinkTypeId = null;

                            // A subtask is linked to its story with the subtask link, while a
                            // story under an epic uses the epic-story link.
                            if (PlangleColumn.SUBTASK.getName().equals(data.getColumn())) {
                                issueLinkTypeId = issueHelper.getIssueLinkTypeId(JIRA_SUBTASK_LINK);
                            } else {
                                issueLinkTypeId = issueHelper.getIssueLinkTypeId(EPIC_STORY_LINK);
                            }

                            if (issueLinkTypeId == null) {
                                result.getErrors().add("Wrong issue link type id provided.");
                                return result;
                            }

                            versionDependentService.createIssueLink(parentId, newIssue.getId(), issueLinkTypeId, 1L, user);

                        } catch (NumberFormatException e) {
                            result.getErrors().add("NumberFormatException on issuelink creation.");
                            return result;
                        } catch (CreateException e) {
                            result.getErrors().add("CreateException on issuelink creation.");
                            return result;
                        }
                    }

                    // Places the new issue just above the given issue on the board's default rank
                    // field.
                    if (data.getIssueBeforeId() != null && data.getIssueBeforeId() > 0) {
                        Issue issue = createResult.getIssue();
                        Issue issueBefore = versionDependentService.getIssue(user, data.getIssueBeforeId());
                        versionDependentService.rankBefore(user, rankService.getDefaultRankField().getReturnedValue().getIdAsLong(), issue, issueBefore);
                    }

                    result.setIssueResult(createResult.getIssue());
                    // The same-line subtasks are built on a copy whose row id is the new issue,
                    // since createSameLineSubtask takes its parent from the row id and overwrites
                    // the column. Only the subtask metadata is copied back, which leaves the
                    // caller's row id and column unchanged.
                    PostData dataCopy = data.copy();
                    dataCopy.getModifiedRow().setId(createResult.getIssue().getId());
                    for (String column : dataCopy.getModifiedRow().getDynamicColumns().keySet()) {
                        if (dynamicColumns.contains(column) && dataCopy.getModifiedRow().getDynamicColumns().get(column) != null) {
                            dataCopy.setColumn(column);
                            result.getErrors().addAll(createSameLineSubtask(dataCopy, user).getErrors());
                        }
                    }

                    data.getModifiedRow().setSubtaskIdsMeta(dataCopy.getModifiedRow().getSubtaskIdsMeta());

                    if (data.isAutoEstimate()) {
                        updateParentWithEstimation(user, createResult.getIssue(), null, data);
                    }
                } else {
                    result.setErrors(createErrorContainer(createResult));
                }
            } else {
                result.setErrors(createErrorContainer(createValidationResult));
            }
        }
        return result;
    }

    @Override
    public ActionResult createSameLineSubtask(final PostData data, final ApplicationUser user) {
        ActionResult result = new ActionResult();

        IssueInputParameters issueInputParameters = paramHelper.buildIssueInputParameterByType(SAME_LINE_SUBTASK_CREATE, data, user);

        // The row's issue, not data's parent id, is the parent of a same-line subtask.
        Long parentId = data.getModifiedRow().getId();

        IssueService.CreateValidationResult createValidationResult = versionDependentService.validateSubTaskCreate(user, parentId, issueInputParameters);
        if (createValidationResult.isValid()) {
            IssueService.IssueResult createResult = versionDependentService.create(user, createValidationResult);
            if (createResult.isValid()) {
                Issue newIssue = createResult.getIssue();

                if (parentId != null) {
                    try {
                        Long issueLinkTypeId = issueHelper.getIssueLinkTypeId(JIRA_SUBTASK_LINK);
                        if (issueLinkTypeId == null) {
                            result.getErrors().add("Wrong issue link type id provided.");
                            return result;
                        }
                        versionDependentService.createIssueLink(parentId, newIssue.getId(), issueLinkTypeId, 1L, user);
                    } catch (NumberFormatException e) {
                        result.getErrors().add("NumberFormatException on issuelink creation.");
                    } catch (CreateException e) {
                        result.getErrors().add("CreateException on issuelink creation.");
                    }
                }

                QuickSubtask qs = new QuickSubtask();
                qs.setName(data.getColumn());
                qs.setKey(newIssue.getKey());
                qs.setId(newIssue.getId());
                qs.setIssueStatus(newIssue.getStatusObject().getNameTranslation());
                qs.setIssueType(newIssue.getIssueTypeObject().getName());

                // Flagged is true when the new issue has any value in a custom field named
                // "Flagged". If no such field exists, the flag is never set.
                CustomField flaggedCF = customFieldManager.getCustomFieldObjectByName("Flagged");
                if (flaggedCF != null) {
                    Object f = newIssue.getCustomFieldValue(flaggedCF);
                    qs.setFlagged(f != null);
                }
                data.getModifiedRow().getSubtaskIdsMeta().put(data.getColumn(), qs);
                // Marks the row as created so that processMultiple and the client treat it as new.
                data.setCreate(true);

                String pmTypeAttributeName = settingsHelper.getSelectedPMTypeAttribute(data.getBoardId(), data.getProjectNames());
                if (pmTypeAttributeName != null && !pmTypeAttributeName.isEmpty()) {
                    qs.setPmType(setPmTypeForIssue(createResult.getIssue(), pmTypeAttributeName, data));
                }

                if (data.isAutoEstimate()) {
                    updateParentWithEstimation(user, createResult.getIssue(), null, data);
                }
            } else {
                result.setErrors(createErrorContainer(createResult));
            }
        } else {
            result.setErrors(createErrorContainer(createValidationResult));
        }
        return result;
    }

    @Override
    public ActionResult editSameLineSubtask(final PostData data, final Long subtaskId, final ApplicationUser user, String historyGroupId) {
        ActionResult result = new ActionResult();

        IssueInputParameters issueInputParameters = paramHelper.buildIssueInputParameterByType(SAME_LINE_SUBTASK_EDIT, data, user);

        IssueService.UpdateValidationResult updateValidationResult = versionDependentService.validateUpdate(user, subtaskId, issueInputParameters);
        if (updateValidationResult.isValid()) {
            if (historyGroupId != null) {
                Map<String, ModifiedValue> fields = new HashMap<>(updateValidationResult.getIssue().getModifiedFields());
                fields.put("id", new ModifiedValue(subtaskId, subtaskId));
                historyService.addUndoHistory(historyGroupId, fields);
            }

            IssueService.IssueResult updateResult = versionDependentService.update(user, updateValidationResult);
            if (updateResult.isValid()) {
                if (data.isAutoEstimate()) {
                    updateParentWithEstimation(user, updateResult.getIssue(), null, data);
                }
            } else {
                result.setErrors(createErrorContainer(updateResult));
            }
        } else {
            result.setErrors(createErrorContainer(updateValidationResult));
        }
        return result;
    }

    /**
     * Writes the PM type option straight to the custom field, bypassing IssueService validation,
     * and returns the option name it chose. A row column uses the row's PM type, while a dynamic
     * column uses the subtask PM type from that column's activity config. The name "without type"
     * becomes null, which is then looked up as an option. Returns null without any write when no
     * custom field has the given name.
     */
    private String setPmTypeForIssue(MutableIssue issue, String customFieldName, PostData data) {
        CustomField customField = customFieldManager.getCustomFieldObjectByName(customFieldName);
        if (customField == null) {
            return null;
        }
        String newValue = data.getModifiedRow().getPmType();
        if (settingsHelper.getDynamicColumnNamesForBoard(data.getBoardId()).contains(data.getColumn())) {
            ActivityColumnConfig config = settingsHelper.getActivityColumnConfig(data.getBoardId(), data.getColumn());
            newValue = config.getSubtaskPmType();
        }
        if ("without type".equals(newValue)) {
            newValue = null;
        }
        Option newOption = PluginComponentManager.getPluginCustomFieldService().getListOptionByName(newValue, customFieldName, data.getBoardId());
        // The old value is read from the issue so the change holder gets both sides of the change.
        ModifiedValue mVal = new ModifiedValue(issue.getCustomFieldValue(customField), newOption);
        customField.updateValue(null, issue, mVal, new DefaultIssueChangeHolder());
        return newValue;
    }

    /**
     * Sets either the issue's original estimate or the given custom field to value, skipping the
     * screen check so that fields off the edit screen can still be written. The original estimate
     * gets an hours suffix, so "1.5" is written as "1.5h", and a null value clears it. In the
     * custom field case, customFieldId must be set and the value is passed as a one-element array.
     */
    private ActionResult populateEstimationCustomFieldWithValue(final ApplicationUser user, final Issue issue, final String value, final String customFieldId, final boolean originalTimeEstimate) {
        ActionResult result = new ActionResult();
        IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();
        issueInputParameters.setSkipScreenCheck(true);
        if (originalTimeEstimate) {
            // A null value clears the estimate
            String estimate = value != null ? value + "h" : null;
            issueInputParameters.setOriginalEstimate(estimate);
        } else {
            issueInputParameters.addCustomFieldValue(customFieldId, new String[] { value });
        }

        Long issueId = issue.getId();
        IssueService.UpdateValidationResult updateValidationResult = versionDependentService.validateUpdate(user, issueId, issueInputParameters);
        if (updateValidationResult.isValid()) {
            IssueService.IssueResult updateResult = versionDependentService.update(user, updateValidationResult);
            if (!updateResult.isValid()) {
                result.setErrors(createErrorContainer(updateResult));
            }
        } else {
            result.setErrors(createErrorContainer(updateValidationResult));
        }

        return result;
    }

    /**
     * Recomputes a parent's estimate from its subtasks. The parent is the one given or else the
     * issue's parent, and nothing happens when both are null or when the parent is not of a
     * standard issue type for its project. An estimation field id containing "customfield" targets
     * that custom field, and any other id targets the original estimate. The subtask total is
     * divided by 3600 before it is written, so 5400 becomes "1.5", written as "1.5h" in the
     * original-estimate case. A total of zero or less clears the field.
     */
    private ActionResult updateParentWithEstimation(final ApplicationUser user, final Issue issue, Issue parent, final PostData data) {
        ActionResult result = new ActionResult();
        if (parent == null && issue == null) {
            return result;
        }
        Map<String, Set<String>> standardIssueTypes = issueHelper.getIssueTypesForBoard(data.getProjectNames());
        if (parent == null) {
            parent = issue.getParentObject();
        }
        // Standard types are looked up per project name; the parent must be among the types of its
        // own project.
        if (parent != null && standardIssueTypes.get(parent.getProjectObject().getName()).contains(parent.getIssueTypeObject().getName())) {
            String cfId = null;
            boolean originalEstimate = true;
            if (data.getEstimationConfigFieldId().contains("customfield")) {
                CustomField cf = customFieldManager.getCustomFieldObject(data.getEstimationConfigFieldId());
                cfId = cf.getId();
                originalEstimate = false;
            }
            double aggregatedParentEstimate = EstimationAggregator.aggregateSubtaskEstimations(parent, issueHelper.getSubtaskTypeNames());
            if (aggregatedParentEstimate > 0) {
                aggregatedParentEstimate = aggregatedParentEstimate / 3600;
                result = populateEstimationCustomFieldWithValue(user, parent, aggregatedParentEstimate + "", cfId, originalEstimate);
            } else {
                result = populateEstimationCustomFieldWithValue(user, parent, null, cfId, originalEstimate);
            }
        }
        return result;
    }

    @Override
    public ActionResult deleteIssueWithoutChildren(final ApplicationUser user, final Long issueId, final PostData data) {
        ActionResult result = new ActionResult();
        MutableIssue issue = versionDependentService.getIssue(user, issueId);
        if (issue == null) {
            result.getErrors().add("Issue not found!");
            return result;
        }
        // Read before the delete, because the issue is gone afterwards.
        Long parentId = issue.getParentId();
        if (issueHelper.hasChildren(issue)) {
            result.getErrors().add("Issue with children can not be deleted!");
            return result;
        } else {
            ActionResult deleteResult = deleteIssue(user, issueId, data, null);
            deleteResult.setDeletedSubtaskParentId(parentId);
            return deleteResult;
        }
    }

    @Override
    public ActionResult deleteIssuesWithSubtaskChildren(final ApplicationUser user, final PostData data) {
        ActionResult result = new ActionResult();
        Map<String, Set<String>> standardIssueTypes = issueHelper.getIssueTypesForBoard(data.getProjectNames());

        List<Long> deleted = new ArrayList<>();
        for (Long issueId : data.getIssueIds()) {
            if (deleted.contains(issueId)) {
                continue;
            }
            MutableIssue issue = versionDependentService.getIssue(user, issueId);
            if (issue == null) {
                result.getErrors().add("Issue not found: " + issueId);
                continue;
            }
            if (standardIssueTypes.get(issue.getProjectObject().getName()).contains(issue.getIssueTypeObject().getName())) {
                ActionResult subResult = deleteIssueWithChildren(user, issueId, deleted, data);
                result.getErrors().addAll(subResult.getErrors());
                result.setDeletedIssueCount(result.getDeletedIssueCount() + subResult.getDeletedIssueCount());
            } else {
                ActionResult deleteResult = deleteIssue(user, issueId, data, standardIssueTypes.get(issue.getProjectObject().getName()));
                result.getErrors().addAll(deleteResult.getErrors());
                result.setDeletedIssueCount(result.getDeletedIssueCount() + deleteResult.getDeletedIssueCount());
            }
        }
        return result;
    }

    @Override
    public ActionResult deleteIssueWithChildren(final ApplicationUser user, final Long issueId, final List<Long> deleted, final PostData data) {
        if (deleted != null) {
            deleted.add(issueId);
        }
        ActionResult result = new ActionResult();
        for (IssueLink link : issueLinkManager.getOutwardLinks(issueId)) {
            if (link.getLinkTypeId().equals(PluginComponentManager.getIssueLinkTypeCache().getEpicStoryLinkId())
                    || link.getLinkTypeId().equals(PluginComponentManager.getIssueLinkTypeCache().getStorySubtaskLinkId())) {
                Issue child = link.getDestinationObject();
                if (child != null) {
                    ActionResult subResult = deleteIssueWithChildren(user, child.getId(), deleted, data);
                    result.getErrors().addAll(subResult.getErrors());
                    result.setDeletedIssueCount(result.getDeletedIssueCount() + subResult.getDeletedIssueCount());
                }
            }
        }
        ActionResult deleteResult = deleteIssue(user, issueId, data, null);
        result.getErrors().addAll(deleteResult.getErrors());
        result.setDeletedIssueCount(result.getDeletedIssueCount() + deleteResult.getDeletedIssueCount());
        return result;
    }

    /**
     * Deletes one issue after validation. Its parent, its estimate and its summary are captured
     * first because they are needed once the issue is gone. A same-line subtask with an estimate
     * is not counted as deleted; it is dropped from the row's subtask metadata instead. Any other
     * deletion counts as one. With auto-estimation on, a parent of a standard type has its
     * estimate recomputed. When no type set is passed, the issue's own project's set is used.
     */
    private ActionResult deleteIssue(final ApplicationUser user, final Long issueId, final PostData data, Set<String> standardIssueTypes) {
        ActionResult result = new ActionResult();
        Issue issue = versionDependentService.getIssue(user, issueId);
        if (standardIssueTypes == null) {
            standardIssueTypes = issueHelper.getIssueTypesForProject(issue.getProjectId().toString());
        }
        Issue parent = issue.getParentObject();
        boolean hasEstimation = issue.getOriginalEstimate() != null;
        String issueSummary = issue.getSummary();

        IssueService.DeleteValidationResult validationResult = versionDependentService.validateDelete(user, issueId);
        if (validationResult.isValid()) {
            ErrorCollection errorC = versionDependentService.delete(user, validationResult);
            // Both general messages and field errors from the delete are collected.
            if (errorC.hasAnyErrors()) {
                result.getErrors().addAll(errorC.getErrorMessages());
                result.getErrors().addAll(errorC.getErrors().values());
            } else {
                if (settingsHelper.isSameLineSubtask(data.getBoardId(), issueSummary) && hasEstimation) {
                    if (data.getModifiedRow() != null) {
                        data.getModifiedRow().getSubtaskIdsMeta().remove(data.getColumn());
                    }
                } else {
                    result.setDeletedIssueCount(1);
                }
                if (data.isAutoEstimate() && parent != null) {
                    if (standardIssueTypes.contains(parent.getIssueTypeObject().getName())) {
                        updateParentWithEstimation(user, null, parent, data);
                    }
                }
            }
        } else {
            result.setErrors(createErrorContainer(validationResult));
        }
        return result;
    }

    @Override
    public ActionResult migrateIssues(final ApplicationUser user, final MigrateData data) {
        ActionResult result = new ActionResult();
        Long newParentId = data.getNewParentId().longValue();

        MutableIssue newParentIssue = versionDependentService.getIssue(user, newParentId);
        if (newParentIssue == null && newParentId > 0) {
            result.getErrors().add("No issue found with id: " + newParentId);
            return result;
        }

        for (Long issueId : data.getIssues()) {
            Issue issue = versionDependentService.getIssue(user, issueId);
            if (issue == null) {
                continue;
            }

            for (IssueLink link : issueLinkManager.getInwardLinks(issueId)) {
                if (link.getLinkTypeId().equals(PluginComponentManager.getIssueLinkTypeCache().getEpicStoryLinkId())
                        || link.getLinkTypeId().equals(PluginComponentManager.getIssueLinkTypeCache().getStorySubtaskLinkId())) {
                    try {
                        versionDependentService.removeIssueLink(link, user);
                    } catch (RemoveException e) {
                        result.getErrors().add("Could not remove issue link for issue: " + issueId);
                        return result;
                    }
                }
            }

            if (newParentId < 0) {
                continue;
            }

            Long issueLinkTypeId = issueHelper.getIssueLinkTypeId(issue);
            if (issueLinkTypeId == null) {
                result.getErrors().add("Wrong issue link type id provided.");
                return result;
            }

            try {
                versionDependentService.createIssueLink(newParentId, issueId, issueLinkTypeId, 1L, user);
            } catch (CreateException e) {
                result.getErrors().add("Could not create issue link for issue: " + issueId);
                return result;
            }
        }
        return result;
    }

    @Override
    public ActionResult reorderIssues(final MigrateData data, final ApplicationUser user) {
        ActionResult result = new ActionResult();
        // Resolved once and reused for every issue in the loop.
        Long defaultRankField = rankService.getDefaultRankField().getReturnedValue().getIdAsLong();
        if (data.getIssueAfterId() != null && data.getIssueAfterId() > 0) {
            Collections.reverse(data.getIssues());
        }
        for (Long issueId : data.getIssues()) {
            Issue issue = versionDependentService.getIssue(user, issueId);
            if (data.getIssueAfterId() != null && data.getIssueAfterId() > 0) {
                Issue issueAfter = versionDependentService.getIssue(user, data.getIssueAfterId());
                versionDependentService.rankAfter(user, defaultRankField, issue, issueAfter);
            } else if (data.getIssueBeforeId() != null && data.getIssueBeforeId() > 0) {
                Issue issueBefore = versionDependentService.getIssue(user, data.getIssueBeforeId());
                versionDependentService.rankBefore(user, defaultRankField, issue, issueBefore);
            } else {
                if (data.isFirst()) {
                    versionDependentService.rankFirst(user, defaultRankField, issue);
                } else {
                    versionDependentService.rankLast(user, defaultRankField, issue);
                }
            }
        }
        return result;
    }

    @Override
    public ActionResult setIssueType(final SimpleModifyData data, final ApplicationUser user) {
        ActionResult result = new ActionResult();

        IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();
        issueInputParameters.setSkipScreenCheck(true);
        issueInputParameters.setIssueTypeId(PluginComponentManager.getIssueHelper().getIssueTypeId(data.getModifyValue()));

        IssueService.UpdateValidationResult updateValidationResult = versionDependentService.validateUpdate(user, data.getIssueId(), issueInputParameters);
        if (updateValidationResult.isValid()) {
            IssueService.IssueResult updateResult = versionDependentService.update(user, updateValidationResult);
            if (!updateResult.isValid()) {
                result.setErrors(createErrorContainer(updateResult));
            }
        } else {
            result.setErrors(createErrorContainer(updateValidationResult));
        }

        return result;
    }

    /**
     * Rejects only a new subtask that has no parent id of at least 1, since a subtask needs a
     * parent to be created under. Adds the error to result as well as returning false; processData
     * checks the result, not the boolean.
     */
    private boolean validateChange(ActionResult result, final PostData data) {
        if (PlangleColumn.SUBTASK.getName().equals(data.getColumn()) && data.getModifiedRow().getId() == null
                && (data.getParentId() == null || data.getParentId() < 1)) {
            result.getErrors().add("Can't link subtask to epic!");
            return false;
        }
        return true;
    }

    @Override
    public CustomField getRankField() {
        Collection<CustomField> rankFields = rankService.getRankFields();
        if (rankFields != null && !rankFields.isEmpty()) {
            Iterator<CustomField> it = rankFields.iterator();
            if (it.hasNext()) {
                return it.next();
            }
        }
        return null;
    }

    @Override
    public Map<String, List<PlangleVersion>> getVersions(List<String> projects, final ApplicationUser user) {
        Map<String, List<PlangleVersion>> versions = new HashMap<>();
        for (String projectName : projects) {
            List<PlangleVersion> pversions = new ArrayList<>();
            Project project = ComponentAccessor.getProjectManager().getProjectObjByName(projectName);
            VersionService.VersionsResult vr = versionDependentService.getVersionsByProject(user, project);
            if (vr.getVersions() != null) {
                for (Version version : vr.getVersions()) {
                    PlangleVersion v = new PlangleVersion();
                    v.setId(version.getId());
                    v.setName(version.getName());
                    v.setSequence(version.getSequence());
                    pversions.add(v);
                }
            }
            Collections.sort(pversions);
            versions.put(projectName, pversions);
        }
        return versions;
    }

    /**
     * General error messages are returned when there are any; the field-keyed errors are used only
     * when there are no general messages, so the two are never mixed.
     */
    private List<String> createErrorContainer(final IssueService.IssueValidationResult validationResult) {
        List<String> errors = new ArrayList<String>();
        if (validationResult.getErrorCollection().getErrorMessages().isEmpty()) {
            errors.addAll(validationResult.getErrorCollection().getErrors().values());
        } else {
            errors.addAll(validationResult.getErrorCollection().getErrorMessages());
        }
        return errors;
    }
}
