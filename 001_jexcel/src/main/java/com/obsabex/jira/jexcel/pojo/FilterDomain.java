/*
 * Enum with three constants, OWN, SHARED and OTHER, and no fields or methods.
 */
package com.obsabex.jira.jexcel.pojo;

public enum FilterDomain
{
	OWN,
	SHARED,
	OTHER;
}
