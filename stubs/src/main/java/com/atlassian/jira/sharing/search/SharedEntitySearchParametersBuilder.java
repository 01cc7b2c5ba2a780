// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.sharing.search;

import com.atlassian.jira.sharing.SharedEntityColumn;
import com.atlassian.jira.sharing.search.SharedEntitySearchParameters.TextSearchMode;

public class SharedEntitySearchParametersBuilder {
    String name;
    String description;
    boolean ascending = true;
    String userName;
    TextSearchMode textSearchMode;

    public SharedEntitySearchParametersBuilder setName(String name) {
        this.name = name;
        return this;
    }

    public SharedEntitySearchParametersBuilder setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * The flag is ignored in this stub, while Jira's builder keeps it.
     */
    public SharedEntitySearchParametersBuilder setFavourite(Boolean favourite) {
        return this;
    }

    /**
     * The column is dropped here, while Jira's builder keeps it.
     */
    public SharedEntitySearchParametersBuilder setSortColumn(SharedEntityColumn column, boolean ascending) {
        this.ascending = ascending;
        return this;
    }

    public SharedEntitySearchParametersBuilder setUserName(String userName) {
        this.userName = userName;
        return this;
    }

    /**
     * Ignored in this stub, while Jira's builder keeps it.
     */
    public SharedEntitySearchParametersBuilder setShareTypeParameter(ShareTypeSearchParameter parameter) {
        return this;
    }

    public SharedEntitySearchParametersBuilder setTextSearchMode(TextSearchMode mode) {
        this.textSearchMode = mode;
        return this;
    }

    public SharedEntitySearchParametersBuilder setEntitySearchContext(SharedEntitySearchContext context) {
        return this;
    }

    public SharedEntitySearchParameters toSearchParameters() {
        return new SharedEntitySearchParameters(this);
    }
}
