/*
 * Builds Jira IssueInputParameters for create and edit requests that come from planner rows. The
 * public method dispatches on IssueInputParamType to one of four private builders, then turns on
 * defaults for parameters that were not provided. Two builders handle a row's own epic, story or
 * subtask, and two handle a subtask tied to an activity column. Builders read the modified row
 * from PostData and resolve issue type ids through the plugin's issue helper and field ids through
 * FieldTypeCache and CustomFieldManager. They turn estimates into strings with TimeTrackingUtil in
 * the user's locale. Each builder skips screen checks.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.greenhopper.model.rapid.StatisticsFieldConfig;
import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.google.common.base.Functions;
import com.google.common.collect.Collections2;
import com.obsabex.jira.simplanner.pojo.ActivityColumnConfig;
import com.obsabex.jira.simplanner.pojo.PostData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

public class IssueInputParameterHelperImpl implements IssueInputParameterHelper{

    /**
     * Separator placed between the configured prefix and the story text in a same-line subtask
     * summary: prefix "QA" and story "Login" give "QA - Login".
     */
    public final static String SUBTASK_PREFIX_END = " - ";

    /**
     * The SIMPLE kinds build the row's own issue; the SAME_LINE kinds build a subtask whose type,
     * prefix and estimate come from an activity column.
     */
    public enum IssueInputParamType {
        SIMPLE_ISSUE_CREATE,
        SIMPLE_ISSUE_EDIT,

        SAME_LINE_SUBTASK_CREATE,
        SAME_LINE_SUBTASK_EDIT,
        ;
    }


    private final IssueService issueService;

    private final CustomFieldManager customFieldManager;

    private final ApplicationProperties appProps;

    private final LocaleManager localeManager;

    private final FieldTypeCache fieldTypeCache;

    /**
     * When this Jira option is false, both create builders set the assignee to the acting user;
     * the edit builders never touch the assignee.
     */
    public final static String JIRA_OPTION_ALLOWUNASSIGNED = "jira.option.allowunassigned";

    /**
     * Epic colour values are this prefix plus a number from 1 to 9, picked at random on create.
     */
    public final static String COLOR_CUSTOM_FIELD_BASE = "ghx-label-";

    public IssueInputParameterHelperImpl(IssueService issueService, CustomFieldManager customFieldManager, ApplicationProperties appProps, LocaleManager localeManager, FieldTypeCache fieldTypeCache) {
        this.issueService = issueService;
        this.customFieldManager = customFieldManager;
        this.appProps = appProps;
        this.localeManager = localeManager;
        this.fieldTypeCache = fieldTypeCache;
    }

    /**
     * A null type makes the switch throw NullPointerException; every enum constant has a case, so
     * a non-null type always yields parameters.
     */
    @Override
    public IssueInputParameters buildIssueInputParameterByType(IssueInputParamType type, PostData postData, ApplicationUser applicationUser) {
        IssueInputParameters result = null;

        switch(type) {
            case SIMPLE_ISSUE_CREATE : result = createSimpleIssueBuilder(postData, applicationUser); break;
            case SIMPLE_ISSUE_EDIT : result = createSimpleIssueEditBuilder(postData, applicationUser); break;

            case SAME_LINE_SUBTASK_CREATE : result = createSameLineSubtaskBuilder(postData, applicationUser); break;
            case SAME_LINE_SUBTASK_EDIT : result = createSameLineSubtaskEditBuilder(postData, applicationUser); break;
        }

        if (result != null) {
            // Applied after building, for edits as well as creates, so Jira supplies defaults for
            // whatever the chosen builder did not set.
            result.setApplyDefaultValuesWhenParameterNotProvided(true);
        }

        return result;

    }

    /**
     * The row kind is taken from the request's column: the SUBTASK and EPIC column names mark
     * subtask and epic rows, and any other column builds an issue of the row's own issue type.
     */
    private IssueInputParameters createSimpleIssueBuilder(PostData postData, ApplicationUser applicationUser) {

        boolean isSubtask = TableContentBuilderImpl.PlangleColumn.SUBTASK.getName().equals(postData.getColumn());
        boolean isEpic = TableContentBuilderImpl.PlangleColumn.EPIC.getName().equals(postData.getColumn());

        Locale locale = localeManager.getLocaleFor(applicationUser);

        String issueTypeId = null;

        if (isSubtask) {
            // The board setting "subtasktype" wins. Without it, the first subtask type of the
            // row's projects is used, and get(0) throws IndexOutOfBoundsException if those
            // projects have none.
            String defaultSubtaskType = PluginComponentManager.getSettingsHelper().getProperty(postData.getBoardId(), "subtasktype");
            if (defaultSubtaskType == null) {
                List<String> stt = new ArrayList<String>(PluginIssueHelperImpl.getSubtaskTypesForProjects(postData.getProjectNames()));
                defaultSubtaskType = stt.get(0);
            }
            issueTypeId = PluginComponentManager.getIssueHelper().getIssueTypeId(defaultSubtaskType);
        } else {
            String issueTypeName = postData.getModifiedRow().getIssueType();
            issueTypeId = PluginComponentManager.getIssueHelper().getIssueTypeId(issueTypeName);
        }

        // Both ids stay empty for non-epic rows, yet they are still passed to addCustomFieldValue
        // below.
        String epicNameFieldId  = "";
        String colorFieldId = "";

        // getCustomFieldByType throws IllegalArgumentException when there is no field of the
        // type, for the epic name and the colour alike. The null check only covers a stored
        // colour field id that no longer resolves; the colour id is then left unset.
        if (isEpic) {
            epicNameFieldId = fieldTypeCache.getCustomFieldByType(FieldTypeCache.EPIC_NAME).getId();
            CustomField colorCustomField = fieldTypeCache.getCustomFieldByType(FieldTypeCache.EPIC_COLOR);
            if (colorCustomField != null) {
                colorFieldId = colorCustomField.getId();
            }

        }

        String summary = null;

        // Summary precedence is epic text, then story text, then subtask text. If all three are
        // null, the summary stays null.
        if (postData.getModifiedRow().getEpic() != null) {
            summary = postData.getModifiedRow().getEpic();
        } else if (postData.getModifiedRow().getStory() != null) {
            summary = postData.getModifiedRow().getStory();
        } else if (postData.getModifiedRow().getSubtask() != null) {
            summary = postData.getModifiedRow().getSubtask();
        }


        // nextInt(9) returns 0 to 8, so adding 1 gives colour values "ghx-label-1" through
        // "ghx-label-9".
        Random randomGenerator = new Random();

        IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();

        issueInputParameters.setSkipScreenCheck(true);

        // The colour value is generated for every row, but it goes under colorFieldId, which is
        // set only for epics whose colour field resolves.
        issueInputParameters.setProjectId(postData.getProjectId())
                .setIssueTypeId(issueTypeId)
                .setSummary(summary)
                .setReporterId(applicationUser.getName())    // ID of the Reporter
                .setDescription(postData.getModifiedRow().getDescription())  // This is optional
                .addCustomFieldValue(epicNameFieldId, postData.getModifiedRow().getEpic())
                .addCustomFieldValue(colorFieldId, COLOR_CUSTOM_FIELD_BASE+(randomGenerator.nextInt(9)+1))
                .setSkipScreenCheck(true);


        // Versions are set only when the row carries a list. A null list leaves them unset, and an
        // empty list sets an empty array.
        if (postData.getModifiedRow().getAffectedVersion() != null) {
            issueInputParameters.setAffectedVersionIds(postData.getModifiedRow().getAffectedVersion().toArray(new Long[postData.getModifiedRow().getAffectedVersion().size()]));
        }

        if (postData.getModifiedRow().getFixVersion() != null) {
            issueInputParameters.setFixVersionIds(postData.getModifiedRow().getFixVersion().toArray(new Long[postData.getModifiedRow().getFixVersion().size()]));
        }

        // Story-level estimates are written only for rows that are neither subtask nor epic, and
        // only when the board's estimation statistic type is field-based and a field id is
        // configured.
        if (!isSubtask && !isEpic && StatisticsFieldConfig.Type.lookup(postData.getEstimationConfigTypeId()).isFieldBased() && postData.getEstimationConfigFieldId() != null) {
            // An id without "customfield" sends the estimate to Jira time tracking. Otherwise the
            // estimate goes into that custom field, and only the remaining value goes to time
            // tracking.
            if (!postData.getEstimationConfigFieldId().contains("customfield")) {
                // The estimate is read from the row's dynamic columns under the estimation
                // strategy name. Both strings are built up front, but each is used only when its
                // source value is non-null.
                String estimateString = TimeTrackingUtil.getNumericAsString(applicationUser, postData.getModifiedRow().getDynamicColumns().get(postData.getEstimationStrategyName()), locale, true);
                String remainingString = TimeTrackingUtil.getNumericAsString(applicationUser, postData.getModifiedRow().getStoryRemaining(), locale, true);

                // Both present sets both; one present sets only that one; neither present leaves
                // time tracking untouched.
                if (postData.getModifiedRow().getDynamicColumns().get(postData.getEstimationStrategyName()) != null && postData.getModifiedRow().getStoryRemaining() != null) {
                    issueInputParameters.setOriginalAndRemainingEstimate(estimateString, remainingString);
                } else if (postData.getModifiedRow().getDynamicColumns().get(postData.getEstimationStrategyName()) != null) {
                    issueInputParameters.setOriginalEstimate(estimateString);
                } else if (postData.getModifiedRow().getStoryRemaining() != null) {
                    issueInputParameters.setRemainingEstimate(remainingString);
                }
            } else {
                String remainingString = TimeTrackingUtil.getNumericAsString(applicationUser, postData.getModifiedRow().getStoryRemaining(), locale, true);
                if (postData.getModifiedRow().getStoryRemaining() != null) {
                    issueInputParameters.setRemainingEstimate(remainingString);
                }
                // The custom field gets the estimate even when the dynamic column is missing: the
                // value goes to getNumericAsString as it is, with false as the last argument,
                // unlike the time-tracking calls.
                CustomField cf = customFieldManager.getCustomFieldObject(postData.getEstimationConfigFieldId());
                issueInputParameters.addCustomFieldValue(cf.getId(),
                        TimeTrackingUtil.getNumericAsString(applicationUser, postData.getModifiedRow().getDynamicColumns().get(postData.getEstimationStrategyName()), locale, false));
            }
        }

        // Subtask rows take their estimates from the subtask columns, with the same three-way
        // choice as story rows.
        if (isSubtask) {
            String estimateString = TimeTrackingUtil.getNumericAsString(applicationUser, postData.getModifiedRow().getSubtaskEstimation(), locale, true);
            String remainingString = TimeTrackingUtil.getNumericAsString(applicationUser, postData.getModifiedRow().getSubtaskRemaining(), locale, true);


            if (postData.getModifiedRow().getSubtaskEstimation() != null && postData.getModifiedRow().getSubtaskRemaining() != null) {
                issueInputParameters.setOriginalAndRemainingEstimate(estimateString, remainingString);
            } else if (postData.getModifiedRow().getSubtaskEstimation() != null) {
                issueInputParameters.setOriginalEstimate(estimateString);
            } else if (postData.getModifiedRow().getSubtaskRemaining() != null) {
                issueInputParameters.setRemainingEstimate(remainingString);
            }
        }

        if (!appProps.getOption(JIRA_OPTION_ALLOWUNASSIGNED)) {
            issueInputParameters.setAssigneeId(applicationUser.getName());
        }


        // Each map value must be non-null, since toString is called on it. A list [10100, 10101]
        // becomes {"10100", "10101"}, and a scalar "x" becomes {"x"}.
        Map<String, Object> customFieldValues = postData.getModifiedRow().getCustomFields();

        for (String customFieldId : customFieldValues.keySet()) {
            // Multiple options custom fields need different processing
            String[] cFValue;
            if (customFieldValues.get(customFieldId) instanceof Collection) {
                Collection<Object> values = (Collection<Object>) customFieldValues.get(customFieldId);
                // Elements are converted with toString first, as on edit, so numeric option ids
                // are accepted.
                cFValue = Collections2.transform(values, Functions.toStringFunction()).toArray(new String[values.size()]);
            } else {
                cFValue = new String[] {customFieldValues.get(customFieldId).toString()};
            }

            // The field object is looked up and its own id is used as the parameter key.
            CustomField customField = customFieldManager.getCustomFieldObject(customFieldId);
            issueInputParameters.addCustomFieldValue(customField.getId(), cFValue);
        }

        return issueInputParameters;
    }

    /**
     * Unlike create, the row kind here comes from which texts the row carries: non-null subtask
     * text marks a subtask, and non-null epic text marks an epic.
     */
    private IssueInputParameters createSimpleIssueEditBuilder(PostData postData, ApplicationUser applicationUser) {

        boolean isSubtask = postData.getModifiedRow().getSubtask() != null;
        boolean isEpic = postData.getModifiedRow().getEpic() != null;

        Locale locale = localeManager.getLocaleFor(applicationUser);

        IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();

        issueInputParameters.setSkipScreenCheck(true);

        // Same precedence as create. An epic's text does not become the summary; it is written to
        // the epic name field further down.
        String summary = null;

        if (postData.getModifiedRow().getEpic() != null) {
            summary = postData.getModifiedRow().getEpic();
        } else if (postData.getModifiedRow().getStory() != null) {
            summary = postData.getModifiedRow().getStory();
        } else if (postData.getModifiedRow().getSubtask() != null) {
            summary = postData.getModifiedRow().getSubtask();
        }

        // The description is always set, so a null description in the row is passed on as it is.
        issueInputParameters.setDescription(postData.getModifiedRow().getDescription());

        if (!isEpic) {
            issueInputParameters
                    .setSummary(summary);
        }

        // The issue type is always taken from the row, so every edit also sets it.
        issueInputParameters.setIssueTypeId(PluginComponentManager.getIssueHelper().getIssueTypeId(postData.getModifiedRow().getIssueType()));

        if (postData.getModifiedRow().getAffectedVersion() != null) {
            issueInputParameters.setAffectedVersionIds(postData.getModifiedRow().getAffectedVersion().toArray(new Long[postData.getModifiedRow().getAffectedVersion().size()]));
        }

        if (postData.getModifiedRow().getFixVersion() != null) {
            issueInputParameters.setFixVersionIds(postData.getModifiedRow().getFixVersion().toArray(new Long[postData.getModifiedRow().getFixVersion().size()]));
        }


        // Custom field values are converted exactly as on create.
        Map<String, Object> customFieldValues = postData.getModifiedRow().getCustomFields();

        for (String customFieldId : customFieldValues.keySet()) {
            // Multiple options custom fields need different processing
            String[] cFValue;
            if (customFieldValues.get(customFieldId) instanceof Collection) {
                Collection<Object> values = (Collection<Object>) customFieldValues.get(customFieldId);
                cFValue = Collections2.transform(values, Functions.toStringFunction()).toArray(new String[values.size()]);
            } else {
                cFValue = new String[] {customFieldValues.get(customFieldId).toString()};
            }

            CustomField customField = customFieldManager.getCustomFieldObject(customFieldId);
            issueInputParameters.addCustomFieldValue(customField.getId(), cFValue);
        }

        // The summary here equals the epic text. getCustomFieldByType throws
        // IllegalArgumentException if no epic name field is found.
        if (isEpic) {
            issueInputParameters.addCustomFieldValue(fieldTypeCache.getCustomFieldByType(FieldTypeCache.EPIC_NAME).getId(), summary);
        }

        // Same gate as create: only rows that are neither subtask nor epic, on a field-based
        // estimation statistic with a configured field id.
        if (!isSubtask && !isEpic && StatisticsFieldConfig.Type.lookup(postData.getEstimationConfigTypeId()).isFieldBased() && postData.getEstimationConfigFieldId() != null) {
            if (!postData.getEstimationConfigFieldId().contains("customfield")) {
                String estimate = TimeTrackingUtil.getNumericAsString(applicationUser, postData.getModifiedRow().getDynamicColumns().get(postData.getEstimationStrategyName()), locale, true);
                String remainingString = TimeTrackingUtil.getNumericAsString(applicationUser, postData.getModifiedRow().getStoryRemaining(), locale, true);
                // Unlike create, original and remaining are always set together, whether or not
                // either source value is null.
                issueInputParameters.setOriginalAndRemainingEstimate(estimate, remainingString);
            } else {
                // Remaining goes to time tracking only when present, while the estimate always
                // goes into the configured custom field.
                String remainingString = TimeTrackingUtil.getNumericAsString(applicationUser, postData.getModifiedRow().getStoryRemaining(), locale, true);
                if (postData.getModifiedRow().getStoryRemaining() != null) {
                    issueInputParameters.setRemainingEstimate(remainingString);
                }
                CustomField cf = customFieldManager.getCustomFieldObject(postData.getEstimationConfigFieldId());
                Double estimation = postData.getModifiedRow().getDynamicColumns().get(postData.getEstimationStrategyName());

                // A missing estimate is sent as an empty string rather than being converted.
                issueInputParameters.addCustomFieldValue(cf.getId(),
                        estimation != null ? TimeTrackingUtil.getNumericAsString(applicationUser, estimation, locale, false) : "");
            }
        }

        // Subtask edits always set both original and remaining from the subtask columns, with no
        // null checks.
        if (isSubtask) {
            String estimateString = TimeTrackingUtil.getNumericAsString(applicationUser, postData.getModifiedRow().getSubtaskEstimation(), locale, true);
            String remainingString = TimeTrackingUtil.getNumericAsString(applicationUser, postData.getModifiedRow().getSubtaskRemaining(), locale, true);
            issueInputParameters.setOriginalAndRemainingEstimate(estimateString, remainingString);
        }

        return issueInputParameters;
    }

    /**
     * The activity column config for the board and column supplies the subtask type and the
     * summary prefix.
     */
    private IssueInputParameters createSameLineSubtaskBuilder(PostData postData, ApplicationUser applicationUser) {

        ActivityColumnConfig config = PluginComponentManager.getSettingsHelper().getActivityColumnConfig(postData.getBoardId(), postData.getColumn());
        String issueTypeId = PluginComponentManager.getIssueHelper().getIssueTypeId(config.getSubtaskType());

        // The estimate is read from the dynamic column named after the request's column and is
        // used below as both original and remaining.
        String estimate = TimeTrackingUtil.getNumericAsString(applicationUser, postData.getModifiedRow().getDynamicColumns().get(postData.getColumn()), localeManager.getLocaleFor(applicationUser), true);

        IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();

        issueInputParameters.setSkipScreenCheck(true);

        // The summary joins the config prefix, SUBTASK_PREFIX_END and the row's story text.
        issueInputParameters.setProjectId(postData.getProjectId()).setIssueTypeId(issueTypeId)
                .setSummary(config.getSubtaskPrefix() + SUBTASK_PREFIX_END + postData.getModifiedRow().getStory())
                .setReporterId(applicationUser.getName())    // ID of the Reporter
                .setOriginalAndRemainingEstimate(estimate, estimate);

        // Same assignee rule as the simple create builder.
        if (!appProps.getOption(JIRA_OPTION_ALLOWUNASSIGNED)) {
            issueInputParameters.setAssigneeId(applicationUser.getName());
        }

        return issueInputParameters;
    }

    /**
     * Only the original estimate is set, taken from the dynamic column named by the request's
     * column; other fields are left to the defaults turned on by the dispatcher.
     */
    private IssueInputParameters createSameLineSubtaskEditBuilder(PostData postData, ApplicationUser applicationUser) {
        IssueInputParameters issueInputParameters = issueService.newIssueInputParameters();

        issueInputParameters.setSkipScreenCheck(true);

        String estimate = TimeTrackingUtil.getNumericAsString(applicationUser, postData.getModifiedRow().getDynamicColumns().get(postData.getColumn()), localeManager.getLocaleFor(applicationUser), true);

        issueInputParameters.setOriginalEstimate(estimate);

        return issueInputParameters;
    }
}
