/*
 * Declares the single method that returns the credit message string, which JexcelMessageResolver
 * implements.
 */
package com.obsabex.jira.jexcel.pojo;

public interface MessageResolver {
	public String getCreditMessage();
}
