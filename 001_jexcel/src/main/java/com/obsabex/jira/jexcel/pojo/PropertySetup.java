/*
 * Carries workbook settings: two notification-suppression flags, a collection of project strings
 * and a free string-to-string property map. Field auto-detection lets Jackson read and write the
 * private fields directly. Inclusion.ALWAYS makes it write every field, including those that are
 * null.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@JsonSerialize(include = JsonSerialize.Inclusion.ALWAYS)
public class PropertySetup implements Serializable {

	private static final long serialVersionUID = -1766181276090088285L;

	/**
	 * Boxed Boolean with no default, so it starts null, a third state besides true and false. The
	 * delete flag below behaves the same way.
	 */
	private Boolean supressNotificationOnUpdate;

	private Boolean supressNotificationOnDelete;

	/**
	 * Starts null, unlike properties, so readers need a null check before iterating.
	 */
	private Collection<String> projectsForWb;
	
	/**
	 * Starts as an empty HashMap. The getter hands out this same map, so puts made through it
	 * change this object.
	 */
	private Map<String, String> properties = new HashMap<String, String>();

	public Boolean getSupressNotificationOnUpdate() {
		return supressNotificationOnUpdate;
	}

	public void setSupressNotificationOnUpdate(
			Boolean supressNotificationOnUpdate) {
		this.supressNotificationOnUpdate = supressNotificationOnUpdate;
	}

	public Boolean getSupressNotificationOnDelete() {
		return supressNotificationOnDelete;
	}

	public void setSupressNotificationOnDelete(
			Boolean supressNotificationOnDelete) {
		this.supressNotificationOnDelete = supressNotificationOnDelete;
	}

	public Collection<String> getProjectsForWb() {
		return projectsForWb;
	}

	public void setProjectsForWb(Collection<String> projectsForWb) {
		this.projectsForWb = projectsForWb;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
	
}
