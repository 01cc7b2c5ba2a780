/*
 * Resolves two Jira issue link types by name once, at construction, and holds them for the life of
 * the component. It exposes each type and its id. When several types share a name, the first
 * returned is kept.
 */
package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.issue.link.IssueLinkType;
import com.atlassian.jira.issue.link.IssueLinkTypeManager;

public class IssueLinkTypeCache implements PlangleIssueLinkTypeCache {

  public static final String EPIC_STORY_LINK_NAME = "Epic-Story Link";

  public static final String STORY_SUBTASK_LINK_NAME = "jira_subtask_link";

  private final IssueLinkType epicStoryLink;

  private final IssueLinkType storySubtaskLink;

  public IssueLinkTypeCache(IssueLinkTypeManager issueLinkTypeManager) {
    // iterator().next() throws NoSuchElementException if no link type has the name, so
    // construction fails when either type is absent.
    epicStoryLink = issueLinkTypeManager.getIssueLinkTypesByName(EPIC_STORY_LINK_NAME).iterator().next();
    storySubtaskLink = issueLinkTypeManager.getIssueLinkTypesByName(STORY_SUBTASK_LINK_NAME).iterator().next();
  }

  public IssueLinkType getEpicStoryLink() {
    return epicStoryLink;
  }

  public Long getEpicStoryLinkId() {
    return epicStoryLink.getId();
  }

  public IssueLinkType getStorySubtaskLink() {
    return storySubtaskLink;
  }

  public Long getStorySubtaskLinkId() {
    return storySubtaskLink.getId();
  }
}
