/*
 * Lists the two product editions, PRO and LITE, as enum constants.
 */
package com.obsabex.jira.jexcel.pojo;

public enum JexcelProductVersion {
	PRO, LITE
}
