/*
 * Declares accessors for two issue link types, epic-to-story and story-to-subtask, each available
 * as the type and as its id.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.issue.link.IssueLinkType;

public interface PlangleIssueLinkTypeCache {

    public IssueLinkType getEpicStoryLink();

    public IssueLinkType getStorySubtaskLink();

    public Long getEpicStoryLinkId();

    public Long getStorySubtaskLinkId();
}
