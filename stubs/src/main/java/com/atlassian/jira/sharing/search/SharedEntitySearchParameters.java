// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.sharing.search;

import com.atlassian.jira.sharing.SharedEntityColumn;

public final class SharedEntitySearchParameters {
    public enum TextSearchMode {
        AND, OR
    }

    private final String name;
    private final String description;
    private final Boolean favourite;
    private final SharedEntityColumn sortColumn;
    private final boolean ascending;
    private final String userName;
    private final ShareTypeSearchParameter shareTypeParameter;
    private final TextSearchMode textSearchMode;
    private final SharedEntitySearchContext entitySearchContext;

    SharedEntitySearchParameters(SharedEntitySearchParametersBuilder b) {
        name = b.name;
        description = b.description;
        favourite = b.favourite;
        sortColumn = b.sortColumn;
        ascending = b.ascending;
        userName = b.userName;
        shareTypeParameter = b.shareTypeParameter;
        textSearchMode = b.textSearchMode;
        entitySearchContext = b.entitySearchContext;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }



    public boolean isAscendingSort() {
        return ascending;
    }

    public String getUserName() {
        return userName;
    }


    public TextSearchMode getTextSearchMode() {
        return textSearchMode;
    }

}
