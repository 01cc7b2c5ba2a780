// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.ModifiedValue;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.config.FieldConfigScheme;
import com.atlassian.jira.issue.fields.layout.field.FieldLayoutItem;
import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.issue.util.IssueChangeHolder;
import java.util.List;

public interface CustomField extends NavigableField, OrderableField {
    Long getIdAsLong();
    String getFieldName();
    CustomFieldType getCustomFieldType();
    CustomFieldSearcher getCustomFieldSearcher();
    List<FieldConfigScheme> getConfigurationSchemes();
    List<IssueType> getAssociatedIssueTypes();
    void updateValue(FieldLayoutItem fieldLayoutItem, Issue issue, ModifiedValue modifiedValue, IssueChangeHolder issueChangeHolder);
}
