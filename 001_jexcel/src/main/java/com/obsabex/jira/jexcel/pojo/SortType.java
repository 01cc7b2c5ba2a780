package com.obsabex.jira.jexcel.pojo;

/**
 * Sorrendezés típusa.
 */
public enum SortType
{
	ASC, DSC;
}
