/*
 * Assignee data for one planner row, serialized field by field through ANY visibility.
 */
package com.obsabex.jira.simplanner.pojo;

import com.atlassian.jira.user.ApplicationUser;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * The assignee shown in a row. A null user (unassigned) leaves name and display name null.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PlangleJiraUser implements Serializable {
    private static final long serialVersionUID = -6203957461836614712L;

    private String name;
    private String displayName;
    private String avatarUrl;

    public PlangleJiraUser() {
    }

    /**
     * For a null user only the avatar URL is kept; name and display name stay null.
     */
    public PlangleJiraUser(ApplicationUser user, String avatarUrl) {
        if (user != null) {
            this.name = user.getName();
            this.displayName = user.getDisplayName();
        }
        this.avatarUrl = avatarUrl;
    }

    /**
     * A field-by-field copy: the fields are immutable strings, so changing the copy's fields never
     * touches the original.
     */
    public PlangleJiraUser copy() {
        PlangleJiraUser copy = new PlangleJiraUser();
        copy.name = name;
        copy.displayName = displayName;
        copy.avatarUrl = avatarUrl;
        return copy;
    }
}
