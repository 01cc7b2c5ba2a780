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
	 * @param issueLinkET
	 *            type of error
	 * @param info
	 *            additional information about error
	 */
	public IssueLinkErrorDescription(final IssueLinkErrorType issueLinkET, final String info)
	{
		issueLinkErrorType = issueLinkET;
		additionalInfo = info;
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
