/*
 * Records per-group snapshots of issue field changes and undoes the newest snapshot by writing its
 * old values back through Jira's update validation. addUndoHistory and getUndoHistory create a
 * stack for a history group id on first use in the shared map, and undoLast pops from that same
 * stack. undoLast turns each stored old value into string action parameters according to its
 * runtime type, then validates and updates the issue through the version-dependent service. Only
 * keys starting with "customfield" or listed in SUPPORTED_FIELDS are recorded or written back.
 * Failures come back as a list of messages rather than as exceptions.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.bc.issue.IssueService;
import com.atlassian.jira.config.LocaleManager;
import com.atlassian.jira.issue.IssueInputParameters;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.customfields.option.LazyLoadedOption;
import com.atlassian.jira.issue.fields.TimeTrackingSystemField;
import com.atlassian.jira.project.version.VersionImpl;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.simplanner.optional.JiraVersionDependentService;
import com.obsabex.jira.simplanner.optional.JiraVersionDependentServiceAccessor;
import com.obsabex.jira.simplanner.pojo.LimitedStack;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

import org.ofbiz.core.entity.GenericValue;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlangleHistoryService implements HistoryService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PlangleHistoryService.class);

    private final LocaleManager localeManager; 
    private final IssueService issueService;
    /**
     * Keyed by history group id; each stack holds change maps from field key to ModifiedValue,
     * newest on top. The synchronized wrapper covers lookups and inserts on the map, whose stacks
     * are shared by addUndoHistory, getUndoHistory and undoLast.
     */
    private final Map<String, Stack<Map<String, ModifiedValue>>> undoHistory = Collections
                    .synchronizedMap(new LinkedHashMap<>());
    private final JiraVersionDependentService versionDependentService;

    public PlangleHistoryService(IssueService issueService, LocaleManager localeManager,
                    JiraVersionDependentServiceAccessor versionDependentServiceAccessor) {
        this.issueService = issueService;
        this.localeManager = localeManager;
        // The accessor is asked once, at construction, and the returned service is reused for
        // every undo.
        this.versionDependentService = versionDependentServiceAccessor.getJiraVersionDependentService();
    }

    @Override
    public void addUndoHistory(String historyGroupId, Map<String, ModifiedValue> data) {
        boolean changed = false;
        // A stack is created even when data is null or holds no relevant keys, so a later lookup
        // finds an empty stack. putIfAbsent keeps any stack another thread inserted between the
        // get and the put.
        if (undoHistory.get(historyGroupId) == null) {
            // Each new stack keeps at most MAX_UNDO entries.
            undoHistory.putIfAbsent(historyGroupId, new LimitedStack<Map<String, ModifiedValue>>(MAX_UNDO));
        }
        // A null map pushes nothing. A snapshot is pushed whole, including keys that are never
        // written back such as "id", as long as one key qualifies: {"id", "summary"} is pushed
        // only if "summary" is in SUPPORTED_FIELDS, and {"id"} alone is dropped.
        if (data != null) {
            // check if data's fields are changed any custom field or supported field
            for (Map.Entry<String, ModifiedValue> entry : data.entrySet()) {
                if (entry.getKey() != null
                                && (entry.getKey().startsWith("customfield")
                                                || SUPPORTED_FIELDS.contains(entry.getKey()))) {
                    changed = true;
                    break;
                }
            }
            if (changed) {
                undoHistory.get(historyGroupId).push(data);
            }
        }

    }

    @Override
    public Stack<Map<String, ModifiedValue>> getUndoHistory(String historyGroupId) {
        // Returns the live stack, not a copy, so anything a caller pushes or pops changes what
        // undoLast will undo next.
        if (undoHistory.get(historyGroupId) == null) {
            undoHistory.putIfAbsent(historyGroupId, new LimitedStack<Map<String, ModifiedValue>>(MAX_UNDO));
        }
        return undoHistory.get(historyGroupId);
    }

    @Override
    public List<String> undoLast(String historyGroupId, ApplicationUser user, PluginJiraProxy jiraProxy) {
        LOGGER.info("Undo from user: " + user);
        List<String> errors = new ArrayList<String>();
        Stack<Map<String, ModifiedValue>> sessionBuffer = undoHistory.get(historyGroupId);
        // A group with no entry or an empty stack yields an empty error list and leaves the issue
        // unchanged.
        if (sessionBuffer != null && sessionBuffer.size() > 0) {
            // The snapshot is removed before validation, so a rejected update still drops it from
            // the history.
            Map<String, ModifiedValue> modifiedFields = sessionBuffer.pop();
            if (modifiedFields != null) {
                // Precondition: every snapshot carries an "id" entry whose old value is the issue
                // id as a Long.
                Long issueId = (Long) modifiedFields.get("id").getOldValue();
                IssueInputParameters issueInputParameters = issueService
                                .newIssueInputParameters(new HashMap<String, String[]>());
                // Skipping the screen check lets fields that are not on the issue's edit screen be
                // restored as well.
                issueInputParameters.setSkipScreenCheck(true);
                // add values to the fields for undo action
                for (Map.Entry<String, ModifiedValue> entry : modifiedFields.entrySet()) {
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Saved field: " + entry.getKey() + ", value: "
                                        + entry.getValue().getOldValue()
                                        + ", type: " + (entry.getValue().getOldValue() != null
                                                        ? entry.getValue().getOldValue().getClass() : ""));
                    }
                    if (entry.getKey() != null && (entry.getKey().startsWith("customfield")
                                    || SUPPORTED_FIELDS.contains(entry.getKey()))) {
                        LOGGER.debug("Undo field: " + entry.getKey());
                        // Old values are matched by runtime type and the first matching branch
                        // wins. Types with no branch are logged and left out of the update.
                        if (entry.getValue().getOldValue() == null) {
                            // set field's value to null
                            issueInputParameters.getActionParameters().put(entry.getKey(), null);
                        } else if (entry.getValue().getOldValue() instanceof TimeTrackingSystemField.TimeTrackingValue) {
                            Locale locale = localeManager.getLocaleFor(user);
                            TimeTrackingSystemField.TimeTrackingValue ttv = (TimeTrackingSystemField.TimeTrackingValue) entry
                                            .getValue().getOldValue();
                            // The raw estimates are always set first. The branches below set the
                            // same estimates again as locale-formatted hour strings for whichever
                            // values are present, so when both are null only this call remains.
                            issueInputParameters.setOriginalAndRemainingEstimate(ttv.getOriginalEstimate(),
                                            ttv.getRemainingEstimate());
                            // undo orig and rem
                            if (ttv.getOriginalEstimate() != null && ttv.getRemainingEstimate() != null) {
                                // Seconds to hours, so 5400 seconds is restored as 1.5 hours.
                                issueInputParameters.setOriginalAndRemainingEstimate(
                                                TimeTrackingUtil.getNumericAsString(user, ttv.getOriginalEstimate() / 3600d, locale, true),
                                                TimeTrackingUtil.getNumericAsString(user, ttv.getRemainingEstimate() / 3600d, locale, true));
                            }
                            // only undo orig
                            else if (ttv.getOriginalEstimate() != null) {
                                issueInputParameters.setOriginalEstimate(TimeTrackingUtil.getNumericAsString(user,
                                                ttv.getOriginalEstimate() / 3600d, locale, true));
                            }
                            // only undo rem
                            else if (ttv.getRemainingEstimate() != null) {
                                issueInputParameters.setRemainingEstimate(TimeTrackingUtil.getNumericAsString(user,
                                                ttv.getRemainingEstimate() / 3600d, locale, true));
                            }
                        } else if (entry.getValue().getOldValue() instanceof LazyLoadedOption) {
                            // Select options are restored by option id, sent as a one-element
                            // string array.
                            LazyLoadedOption ldo = (LazyLoadedOption) entry.getValue().getOldValue();
                            issueInputParameters.getActionParameters().put(entry.getKey(),
                                            new String[] {ldo.getOptionId().toString()});
                        } else if (entry.getValue().getOldValue() instanceof GenericValue) {
                            // Entity values are restored through their "id" column, read as a
                            // string.
                            GenericValue gv = (GenericValue) entry.getValue().getOldValue();
                            issueInputParameters.getActionParameters().put(entry.getKey(),
                                            new String[] {gv.getString("id")});
                        } else if (entry.getValue().getOldValue() instanceof Collection) {
                            // undo version picker
                            Collection<String> oldValuesToUndo = new ArrayList<String>();
                            boolean notInstance = false;
                            Collection oldValues = (Collection)entry.getValue().getOldValue();
                            // Each element must be a VersionImpl. The first element of any other
                            // type abandons the whole field rather than restoring part of the
                            // list. An empty collection passes and sends an empty array.
                            for (Object oldValue : oldValues) {
                               if (oldValue instanceof VersionImpl) {
                                   oldValuesToUndo.add(((VersionImpl) oldValue).getId().toString());
                               } else {
                                   notInstance = true;
                                  break;
                               }
                            }
                            if (!notInstance) {
                                issueInputParameters.getActionParameters().put(entry.getKey(),
                                                oldValuesToUndo.toArray(new String[] {}));
                            } else {
                                LOGGER.debug("Undo not supported for multi valued field: " + entry.getKey()
                                                + ", value: " + entry.getValue().getOldValue() + ", type: "
                                                + (entry.getValue().getOldValue() != null
                                                                ? entry.getValue().getOldValue().getClass() : ""));
                            }
                        } else if (entry.getValue().getOldValue() instanceof Number) {
                            // For example, a Double of 2.5 is sent as "2.5".
                            issueInputParameters.getActionParameters().put(entry.getKey(),
                                            new String[] {String.valueOf(entry.getValue().getOldValue())});
                        } else if (entry.getValue().getOldValue() instanceof String) {
                            issueInputParameters.getActionParameters().put(entry.getKey(),
                                            new String[] {(String)entry.getValue().getOldValue()});
                        } else {
                            LOGGER.debug("Undo not supported for field: " + entry.getKey() + ", value: "
                                            + entry.getValue().getOldValue() + ", type: "
                                            + (entry.getValue().getOldValue() != null
                                                            ? entry.getValue().getOldValue().getClass() : ""));
                        }
                    }
                }
                // The update runs only when validation passes. Whichever stage fails, validation
                // or update, contributes its own messages to the returned list.
                IssueService.UpdateValidationResult updateValidationResult = versionDependentService.validateUpdate(
                                user, issueId, issueInputParameters);

                if (updateValidationResult.isValid()) {
                    IssueService.IssueResult updateResult = versionDependentService.update(user, updateValidationResult);
                    if (!updateResult.isValid()) {
                        errors.addAll(createErrorContainer(updateResult));
                    }
                } else {
                    errors.addAll(createErrorContainer(updateValidationResult));
                }
            }
        }
        return errors;
    }

    /**
     * General error messages take precedence. Only when there are none are the field-level error
     * texts used, without their field keys.
     */
    private List<String> createErrorContainer(IssueService.IssueValidationResult validationResult) {
        List<String> errors = new ArrayList<String>();
        if (validationResult.getErrorCollection().getErrorMessages().isEmpty()) {
            errors.addAll(validationResult.getErrorCollection().getErrors().values());
        } else {
            errors.addAll(validationResult.getErrorCollection().getErrorMessages());
        }
        return errors;
    }
}
