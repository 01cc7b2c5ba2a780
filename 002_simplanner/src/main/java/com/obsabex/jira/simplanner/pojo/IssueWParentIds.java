package com.obsabex.jira.simplanner.pojo;

/**
 * Simple interface used as Wrapper around Issue that offer direct access to the parents
 * 
 */
public interface IssueWParentIds {
	/**
	 * A Long, so it can be null.
	 */
	Long getParentEpicId();

	Long getParentStoryId();
}
