// Stand-in for the host API (Jira 7.2): only the members the plugins call.
package com.atlassian.jira.issue.search;

import com.atlassian.jira.sharing.SharedEntity;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.query.Query;

public class SearchRequest implements SharedEntity {
    private final Query query;
    private final ApplicationUser owner;
    private final String name;
    private final String description;
    private final Long id;
    private SharePermissions permissions = SharePermissions.PRIVATE;

    public SearchRequest(Query query, ApplicationUser owner, String name, String description) {
        this(query, owner, name, description, null);
    }

    public SearchRequest(Query query, ApplicationUser owner, String name, String description, Long id) {
        this.query = query;
        this.owner = owner;
        this.name = name;
        this.description = description;
        this.id = id;
    }

    public Query getQuery() {
        return query;
    }

    public String getOwnerUserName() {
        return owner == null ? null : owner.getName();
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Long getId() {
        return id;
    }

    public SharePermissions getPermissions() {
        return permissions;
    }

    public void setPermissions(SharePermissions permissions) {
        this.permissions = permissions;
    }
}
