/*
 * Four constants, FLAG1 to FLAG4, with no fields or methods; FlagData stores one of them.
 */
package com.obsabex.jira.jexcel.pojo;

public enum FlagType
{
	FLAG1,
	
	FLAG2,
	
	FLAG3,
	
	FLAG4;
}
