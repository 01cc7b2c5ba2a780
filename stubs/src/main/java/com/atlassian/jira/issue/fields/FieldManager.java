// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.fields;

import com.atlassian.jira.jql.context.QueryContext;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Set;

public interface FieldManager {
    NavigableField getNavigableField(String id);
    Set<NavigableField> getAllAvailableNavigableFields() throws FieldException;
    Set<NavigableField> getAvailableNavigableFields(ApplicationUser user) throws FieldException;
    Set<NavigableField> getAvailableNavigableFieldsWithScope(ApplicationUser user) throws FieldException;
    Set<NavigableField> getAvailableNavigableFieldsWithScope(ApplicationUser user, QueryContext queryContext) throws FieldException;
}
