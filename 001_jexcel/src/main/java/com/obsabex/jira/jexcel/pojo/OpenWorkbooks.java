/*
 * Holds the list of open Workbook objects plus the ID of the last one opened, exposed to Jackson
 * through the fields.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class OpenWorkbooks implements Serializable {

	private static final long serialVersionUID = 3961024700268649648L;

	/**
	 * A boxed Integer that defaults to 0 but can still be set to null through the setter.
	 */
	private Integer lastOpenedWB = 0;

	/**
	 * Starts empty. The getter returns this same list, so adding to it changes this object.
	 */
	private List<Workbook> openWorkbooks = new ArrayList<Workbook>();

	public Integer getLastOpenedWB() {
		return lastOpenedWB;
	}

	public void setLastOpenedWB(Integer lastOpenedWB) {
		this.lastOpenedWB = lastOpenedWB;
	}

	public List<Workbook> getOpenWorkbooks() {
		return openWorkbooks;
	}

	public void setOpenWorkbooks(List<Workbook> openWorkbooks) {
		this.openWorkbooks = openWorkbooks;
	}

}
