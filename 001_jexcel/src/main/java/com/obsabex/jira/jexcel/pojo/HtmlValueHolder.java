/*
 * Holds either a map of string values or a list of nested holders, so instances can form a tree.
 * isListTypeHolder is true once the list has any entry. isPopulated is true when either the map or
 * the list is non-empty.
 */
package com.obsabex.jira.jexcel.pojo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HtmlValueHolder
{

	private Map<String, String> values = new HashMap<String, String>();
	private List<HtmlValueHolder> listValues = new ArrayList<HtmlValueHolder>();
	/**
	 * Defaults to a comma and a space; this class only stores the separator and never applies it.
	 */
	private String listValuesSeparator = ", ";

	public Map<String, String> getValues()
	{
		return values;
	}

	public void setValues(Map<String, String> values)
	{
		this.values = values;
	}

	public List<HtmlValueHolder> getListValues()
	{
		return listValues;
	}

	public void setListValues(List<HtmlValueHolder> listValues)
	{
		this.listValues = listValues;
	}

	public boolean isListTypeHolder()
	{
		return !listValues.isEmpty();
	}

	public boolean isPopulated()
	{
		return !values.isEmpty() || !listValues.isEmpty();
	}

	public String getListValuesSeparator()
	{
		return listValuesSeparator;
	}

	public void setListValuesSeparator(String listValuesSeparator)
	{
		this.listValuesSeparator = listValuesSeparator;
	}

}
