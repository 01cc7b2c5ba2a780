/*
 * Builds a column's history by walking the issue's change histories in the order the manager
 * returns them. It keeps only change items whose field matches the column, after the column id is
 * mapped through PluginConstants.HISTORY_FIELD_MAPPING. Every result starts with a "Cell created"
 * item dated at issue creation and credited to the creator. The first matching change also adds an
 * item for its non-empty old value at creation time. createHistoryItem builds every item,
 * formatting the date, filling in the user and avatar, and flagging columns whose ColumnEnum has
 * no additional history.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentService;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentServiceAccessor;
import com.obsabex.jira.jexcel.pojo.ColumnEnum;
import com.obsabex.jira.jexcel.pojo.JexcelChangeHistoryItem;
import com.obsabex.jira.jexcel.pojo.PluginConstants;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This service generates a list of {@link JexcelChangeHistoryItem} objects from the change history of a given column
 * for a given issue. The list starts with the creation of the cell, and every further item belongs to a single change
 * of the field, with the name, display name and avatar of the user who made the change.
 */
public class ChangeHistoryServiceImpl implements ChangeHistoryService {

    private final ChangeHistoryManager historyManager;
    private final AvatarService avatarService;
    /**
     * Resolved once in the constructor and used to find the issue's creator for the creation-time
     * items.
     */
    private final JiraVersionDependentService versionDependentService;
    private final HistoryFieldFormatter fieldFormatter;

    public ChangeHistoryServiceImpl(ChangeHistoryManager historyManager, AvatarService avatarService,
                                    JiraVersionDependentServiceAccessor versionDependentServiceAccessor,
                                    HistoryFieldFormatter fieldFormatter) {
        this.historyManager = historyManager;
        this.avatarService = avatarService;
        this.fieldFormatter = fieldFormatter;
        this.versionDependentService = versionDependentServiceAccessor.getJiraVersionDependentService();
    }

    @Override
    public List<JexcelChangeHistoryItem> getHistoryForField(Issue issue, String field) {
        List<JexcelChangeHistoryItem> history = createHistoryContainer(issue, field);
        // A column id with no mapping is matched against change items under its own name.
        final String historyField = PluginConstants.HISTORY_FIELD_MAPPING.containsKey(field) ?
                PluginConstants.HISTORY_FIELD_MAPPING.get(field) : field;
        final List<ChangeHistory> changeHistoryList = historyManager.getChangeHistories(issue);
        // Makes sure the original-value item is added at most once, before the item of the first
        // matching change.
        boolean firstEntryReady = false;

        for (ChangeHistory changeHistory : changeHistoryList) {
            final ApplicationUser author = changeHistory.getAuthorObject();
            for (ChangeItemBean historyBean : changeHistory.getChangeItemBeans()) {
                // Field names are compared case-insensitively
                if (historyField.equalsIgnoreCase(historyBean.getField())) {
                    if (!firstEntryReady) {
                        // Example: a field changed from "Low" to "High" yields "Cell created",
                        // then "Low" dated at creation by the creator, then "High" dated at the
                        // change by its author. If the first old value is null or empty, no such
                        // item is added, but the flag is still set.
                        if (historyBean.getFromString() != null && !historyBean.getFromString().isEmpty()) {
                            history.add(generateIssueCreateEntry(issue, historyBean));
                        }
                        firstEntryReady = true;
                    }
                    // Only the new value goes through the formatter, keyed by the mapped field
                    // name; the creation-time old value is used as stored.
                    String formattedValue = fieldFormatter.format(historyField, historyBean.getToString());
                    // The item records the change item's field name rather than the caller's
                    // column id, and createHistoryItem looks up ColumnEnum by that name.
                    history.add(createHistoryItem(historyBean.getCreated(), historyBean.getField(),
                            formattedValue, author));
                }
            }
        }
        return history;
    }

    private List<JexcelChangeHistoryItem> createHistoryContainer(Issue issue, String field) {
        List<JexcelChangeHistoryItem> history = new ArrayList<JexcelChangeHistoryItem>();
        // The first item carries the caller's column id and the fixed text "Cell created",
        // whatever the column's value was at creation.
        history.add(createHistoryItem(issue.getCreated(), field, "Cell created",
                versionDependentService.getCreatorUser(issue)));
        return history;
    }

    private JexcelChangeHistoryItem generateIssueCreateEntry(Issue issue, ChangeItemBean historyBean) {
        return createHistoryItem(issue.getCreated(), historyBean.getField(), historyBean.getFromString(),
                versionDependentService.getCreatorUser(issue));
    }

    private JexcelChangeHistoryItem createHistoryItem(Date changeDate, String field,
                                                      String changedTo, ApplicationUser author) {
        JexcelChangeHistoryItem historyItem = new JexcelChangeHistoryItem();
        ColumnEnum column = ColumnEnum.getById(field);
        historyItem.setChangeDate(DateFormatter.format(changeDate, "history_action_date_format"));
        // A null new value, such as a cleared field, is shown as "empty".
        historyItem.setChangedTo(changedTo != null ? changedTo : "empty");
        historyItem.setField(field);
        // An anonymous change has no author: its user fields stay empty and the avatar is the default one.
        if (author != null) {
            historyItem.setUserName(author.getName());
            historyItem.setUserDisplayName(author.getDisplayName());
        }
        historyItem.setUserAvatarUrl(avatarService.getAvatarURL(author, author, Avatar.Size.SMALL).toString());
        // ColumnEnum is looked up by the field name; an unknown name gives null, and the flag is
        // then false.
        historyItem.setNoAdditionalHistory(column != null && column.hasNoAdditionalHistory());

        return historyItem;
    }

}
