/*
 * Pairs a translated name with a sequence for a priority or status list; Jackson writes both
 * fields directly because neither has a getter. sequence is a Long and may be null.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Translated name and sequence of a priority or a status.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class PluginPriority implements Serializable {

	private static final long serialVersionUID = 3370385105628264702L;

	private String name;
	private Long sequence;

	public void setName(String name) {
		this.name = name;
	}

	public void setSequence(Long sequence) {
		this.sequence = sequence;
	}
}
