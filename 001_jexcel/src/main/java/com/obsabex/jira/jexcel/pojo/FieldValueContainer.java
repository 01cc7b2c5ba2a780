/*
 * Public holder whose value and visibleValue start as empty strings, valueSource as null,
 * valuesReady as false and empty as true.
 */
package com.obsabex.jira.jexcel.pojo;

public class FieldValueContainer
{
	public Object value = "";
	public Object visibleValue = "";
	public Object valueSource = null;
	public boolean valuesReady = false;
	public boolean empty = true;
}
