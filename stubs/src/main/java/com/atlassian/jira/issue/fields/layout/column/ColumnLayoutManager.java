// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.fields.layout.column;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;

public interface ColumnLayoutManager {
    ColumnLayout getColumnLayout(ApplicationUser user) throws ColumnLayoutStorageException;
    ColumnLayout getColumnLayout(ApplicationUser user, SearchRequest searchRequest) throws ColumnLayoutStorageException;
    ColumnLayout getDefaultColumnLayout(ApplicationUser user) throws ColumnLayoutStorageException;
    ColumnLayout getEditableDefaultColumnLayout() throws ColumnLayoutStorageException;
}
