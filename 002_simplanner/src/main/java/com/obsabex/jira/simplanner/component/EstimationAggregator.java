package com.obsabex.jira.simplanner.component;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.link.IssueLink;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class EstimationAggregator {

  /**
   * Adds this issue's original estimate if it is a Story, then recurses depth-first into every
   * Story reached by an outward link that is not of type "Cloners". Non-Story targets are neither
   * counted nor descended into. Each Story is counted once, however many paths reach it.
   */
  public static double aggregateStoryEstimations(Issue story) {
    return aggregateStoryEstimations(story, new HashSet<Long>(Collections.singleton(story.getId())));
  }

  private static double aggregateStoryEstimations(Issue story, Set<Long> visited) {
    double estimation = 0d;
    if ("Story".equals(story.getIssueTypeObject().getName())) {
      // A missing estimate counts as 0. The long value is widened to double.
      estimation = story.getOriginalEstimate() == null ? 0 : story.getOriginalEstimate().longValue();
    }

    for (IssueLink link : ComponentAccessor.getIssueLinkManager().getOutwardLinks(story.getId())) {
      if (!"Cloners".equals(link.getIssueLinkType().getName())) {
        Issue child = link.getDestinationObject();
        if (child != null && "Story".equals(child.getIssueTypeObject().getName()) && visited.add(child.getId())) {
          estimation += aggregateStoryEstimations(child, visited);
        }
      }
    }

    return estimation;
  }

  /**
   * Counts only linked issues whose type name is in subtaskTypes, never the starting issue itself.
   * It descends through every non-"Cloners" outward link whatever its type, visiting each issue once.
   */
  public static double aggregateSubtaskEstimations(Issue basedIssue, List<String> subtaskTypes) {
    return aggregateSubtaskEstimations(basedIssue, subtaskTypes, new HashSet<Long>(Collections.singleton(basedIssue.getId())));
  }

  private static double aggregateSubtaskEstimations(Issue basedIssue, List<String> subtaskTypes, Set<Long> visited) {
    double estimation = 0d;

    for (IssueLink link : ComponentAccessor.getIssueLinkManager().getOutwardLinks(basedIssue.getId())) {
      if (!"Cloners".equals(link.getIssueLinkType().getName())) {
        Issue child = link.getDestinationObject();
        if (child != null && visited.add(child.getId())) {

          if (subtaskTypes.contains(child.getIssueTypeObject().getName())) {
            estimation += child.getOriginalEstimate() == null ? 0 : child.getOriginalEstimate().longValue();
          }
          estimation += aggregateSubtaskEstimations(child, subtaskTypes, visited);
        }
      }
    }

    return estimation;
  }


}
