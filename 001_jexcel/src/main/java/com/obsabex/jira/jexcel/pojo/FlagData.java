/*
 * Serializable bean that links an issue id, a FlagType and a workbook id. JsonAutoDetect with ANY
 * field visibility lets Jackson read and write the private fields directly, not only through the
 * accessors.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class FlagData implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible changes to the
	 * class.
	 */
	private static final long serialVersionUID = 1423366466906785635L;

	private Long issueId;
	private FlagType type;
	private int workbookId;

	public Long getIssueId()
	{
		return issueId;
	}

	public void setIssueId(Long issueId)
	{
		this.issueId = issueId;
	}

	public FlagType getType()
	{
		return type;
	}

	public void setType(FlagType type)
	{
		this.type = type;
	}

	public int getWorkbookId()
	{
		return workbookId;
	}

	public void setWorkbookId(int workbookId)
	{
		this.workbookId = workbookId;
	}
}
