package com.obsabex.jira.jexcel.pojo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * It is responsible for holding data for issue link. The following formats are parsed:
 * <ul>
 * <li>Exported: {@code <link description> : <target key> '<text>' (<name of link>)}</li>
 * <li>New issue: {@code <link description> : <number> (<name of link>)}</li>
 * </ul>
 * 
 */
public class IssueLinkDescription
{

	/**
	 * Name of link
	 */
	private String linkName;

	/**
	 * Target key
	 */
	private String targetKey;

	/**
	 * Source of link
	 */
	private String startKey;

	/**
	 * Description of link
	 */
	private String description;

	/**
	 * Status of link description after initialization and parsing. If parse successfully - then valid
	 */
	private boolean valid;

	/**
	 * Informs if link points to new issue
	 */
	private boolean newIssue;

	/**
	 * Groups are 1 description, 2 target key, 3 quoted text (unused) and 4 link name. For example,
	 * blocks : ABC-1 'Fix' (Blocks) gives blocks, ABC-1 and Blocks.
	 */
	private static final String REGEX_EXPORTED = "^(.+) : (.*) '(.*)' \\((.*)\\)$";

	/**
	 * Spaces around the colon are optional, and group 2 is the number stored as the target key.
	 * For blocks : 3 (Blocks), the reluctant first group yields "blocks".
	 */
	private static final String REGEX_NEW_ISSUE = "^(.+?) ?: ?(\\d+) \\((.*)\\)$";

	private Pattern pattern;
	private Matcher matcher;

	/**
	 * Parse single issue link description from user/export.
	 * 
	 * @param issueLink
	 *            text of the issue link
	 */
	public IssueLinkDescription(final String issueLink)
	{

		// The text must be non-null. The exported form is tried first. Text that matches neither
		// leaves every field null and valid false.
		if (Pattern.matches(REGEX_EXPORTED, issueLink))
		{
			pattern = Pattern.compile(REGEX_EXPORTED);
			matcher = pattern.matcher(issueLink);

			// Both patterns are anchored and have already matched the whole text, so the body runs
			// exactly once.
			while (matcher.find())
			{
				this.description = matcher.group(1);
				this.targetKey = matcher.group(2);
				this.linkName = matcher.group(4);
			}
			valid = true;

		}
		else if (Pattern.matches(REGEX_NEW_ISSUE, issueLink))
		{
			pattern = Pattern.compile(REGEX_NEW_ISSUE);
			matcher = pattern.matcher(issueLink);

			while (matcher.find())
			{
				this.description = matcher.group(1);
				this.targetKey = matcher.group(2);
				this.linkName = matcher.group(3);
			}
			newIssue = true;
			valid = true;
		}
		else
		{
			valid = false;
		}

	}

	public String getTargetKey()
	{
		return targetKey;
	}

	public String getStartKey()
	{
		return startKey;
	}

	public void setStartKey(String startKey)
	{
		this.startKey = startKey;
	}

	public void setNewIssue(boolean newIssue)
	{
		this.newIssue = newIssue;
	}

	public boolean isValid()
	{
		return valid;
	}

	public void setValid(boolean valid)
	{
		this.valid = valid;
	}

	public String getLinkName()
	{
		return linkName;
	}

	public String getDescription()
	{
		return description;
	}

	public boolean isNewIssue()
	{
		return newIssue;
	}

	public void setTargetKey(String targetKey)
	{
		this.targetKey = targetKey;
	}

}
