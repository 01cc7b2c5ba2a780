package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.issue.Issue;
import com.obsabex.jira.jexcel.pojo.JexcelChangeHistoryItem;

import java.util.List;

/**
 * Builds the history shown for one JExcel cell from Jira's issue change history. The creation
 * entry comes first, followed by one entry per change.
 */
public interface ChangeHistoryService {
    /**
     * Generates a list of history objects from the change history of a given column for a given issue
     *
     * @param issue     issue to get the change history from
     * @param fieldName the field which is used by JExcel to identify the column
     * @return list of history items which contains all the history of a given column for a given issue
     */
    List<JexcelChangeHistoryItem> getHistoryForField(Issue issue, String fieldName);
}
