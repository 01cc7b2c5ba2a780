package com.obsabex.jira.jexcel.pojo;

/**
 * Represents types of error encountered when  importing issue links
 * 
 */
public enum IssueLinkErrorType
{

	/** Invalid target key */
	INVALID_TARGET_KEY("com.obsabex.jira.jexcel.error.import.invalidTargetKey"),
	INVALID_LINK_PERMISSION("com.obsabex.jira.jexcel.error.import.invalidLinkPermission"), 
	INVALID_LINK_NAME("com.obsabex.jira.jexcel.error.import.invalidLinkName"), 
	INVALID_DESCRIPTION("com.obsabex.jira.jexcel.error.import.invalidDescription");

	/** Language key */
	private String languageKey;

	/**
	 * Each constant's key is set once here, and getLanguageKey returns it unchanged.
	 */
	private IssueLinkErrorType(String languageKey)
	{
		this.languageKey = languageKey;
	}

	public String getLanguageKey()
	{
		return languageKey;
	}

}
