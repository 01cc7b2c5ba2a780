/*
 * Bundles Jira IssueInputParameters with the extra data issue creation needs: a parent key, issue
 * links, a validity flag and a list of virtual IDs. linkedIssues is created on the first
 * addLinkedIssue call and has no setter, so getLinkedIssues returns null until a link is added.
 */
package com.obsabex.jira.jexcel.pojo;

import com.atlassian.jira.issue.IssueInputParameters;

import java.util.ArrayList;
import java.util.List;

public class IssueInputParameterWrapper
{
	/** Main params */
	private IssueInputParameters params;

	/** For subtask case */
	private String parentKey;

	/** Issue links */
	private List<IssueLinkDescription> linkedIssues;

	/** If there is no error */
	private boolean valid;

	/**
	 * Null until setVirtualIDList is called.
	 */
	private List<String> virtualIDList;

	public List<String> getVirtualIDList()
	{
		return virtualIDList;
	}

	public void setVirtualIDList(List<String> virtualIDList)
	{
		this.virtualIDList = virtualIDList;
	}

	public List<IssueLinkDescription> getLinkedIssues()
	{
		return linkedIssues;
	}

	public void addLinkedIssue(IssueLinkDescription issueLink)
	{
		if (linkedIssues == null)
		{
			linkedIssues = new ArrayList<IssueLinkDescription>();
		}
		linkedIssues.add(issueLink);
	}

	public IssueInputParameters getParams()
	{
		return params;
	}

	public void setParams(IssueInputParameters params)
	{
		this.params = params;
	}

	public String getParentKey()
	{
		return parentKey;
	}

	public void setParentKey(String parentKey)
	{
		this.parentKey = parentKey;
	}

	public boolean isValid()
	{
		return valid;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}
}
