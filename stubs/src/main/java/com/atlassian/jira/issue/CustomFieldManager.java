// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.context.JiraContextNode;
import com.atlassian.jira.issue.customfields.CustomFieldSearcher;
import com.atlassian.jira.issue.customfields.CustomFieldType;
import com.atlassian.jira.issue.fields.CustomField;
import java.util.List;
import org.ofbiz.core.entity.GenericEntityException;
import org.ofbiz.core.entity.GenericValue;

/**
 * Declares the custom field lookups and creation the plugins use; creation takes a type, searcher,
 * contexts and issue types.
 */
public interface CustomFieldManager {
    CustomField getCustomFieldObject(String id);
    CustomField getCustomFieldObjectByName(String name);
    List<CustomField> getCustomFieldObjects();
    boolean exists(String id);
    CustomFieldType getCustomFieldType(String key);
    List<CustomFieldSearcher> getCustomFieldSearchers(CustomFieldType customFieldType);
    CustomField createCustomField(String fieldName, String description, CustomFieldType fieldType, CustomFieldSearcher customFieldSearcher,
            List<JiraContextNode> contexts, List<GenericValue> issueTypes) throws GenericEntityException;
}
