/*
 * Declares custom field operations, most of them scoped by a board id. It covers creating a work
 * type field, listing list-type fields for a board or for named projects, and mapping option ids
 * to names with an optional empty entry. It also covers finding an option by name, copying a Row's
 * values onto a mutable issue, checking that a field id exists and filling a field cache.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.issue.customfields.option.Option;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.simplanner.pojo.CustomFieldInfo;
import com.obsabex.jira.simplanner.pojo.PostData;
import com.obsabex.jira.simplanner.pojo.Row;

import java.util.List;
import java.util.Map;

public interface PluginCustomFieldService {

    CustomField createWorkTypeCustomField();

    List<String> getListTypeCustomFields(String boardId);

    List<String> getListTypeCustomFieldsForProjects(String boardId, List<String> projectNames);

    Map<Long, String> getValuesOfListTypeCustomField(String customFieldName, String boardId,
                    boolean addEmptyType);

    List<CustomFieldInfo> getSupportedCustomFieldsForProjects(PostData postData, ApplicationUser user);

    Option getListOptionByName(String name, String customFieldName, String boardId);

    void updateCustomFieldValues(Row row, MutableIssue issue, String boardId);

    boolean isCustomFieldExist(String customFieldId);

    void populateCustomFieldCache();

}
