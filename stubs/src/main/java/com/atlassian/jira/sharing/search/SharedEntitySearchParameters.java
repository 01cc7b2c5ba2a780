// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.sharing.search;

/**
 * Unlike Jira's class, this stub carries no favourite, sort column, share type or search context.
 */
public final class SharedEntitySearchParameters {
    public enum TextSearchMode {
        AND, OR
    }

    private final String name;
    private final String description;
    private final boolean ascending;
    private final String userName;
    private final TextSearchMode textSearchMode;

    SharedEntitySearchParameters(SharedEntitySearchParametersBuilder b) {
        name = b.name;
        description = b.description;
        ascending = b.ascending;
        userName = b.userName;
        textSearchMode = b.textSearchMode;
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
