package com.obsabex.jira.jexcel.pojo;

/**
 * Describes an issue link error
 * 
 */
public class IssueLinkErrorDescription
{
	/**
	 * Both fields are final, so a description never changes after construction.
	 */
	private final IssueLinkErrorType issueLinkErrorType;
	private final String additionalInfo;

	/**
	 * @param issueLinkErrorType
	 *            type of error
	 * @param additionalInfo
	 *            additional information about error
	 */
	public IssueLinkErrorDescription(final IssueLinkErrorType issueLinkErrorType, final String additionalInfo)
	{
		this.issueLinkErrorType = issueLinkErrorType;
		this.additionalInfo = additionalInfo;
	}

	public IssueLinkErrorType getIssueLinkErrorType()
	{
		return issueLinkErrorType;
	}

	public String getAdditionalInfo()
	{
		return additionalInfo;
	}

	public String getErrorLanguageKey()
	{
		return issueLinkErrorType.getLanguageKey();
	}
}
