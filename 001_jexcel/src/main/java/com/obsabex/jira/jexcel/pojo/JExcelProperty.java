/*
 * Active Objects entity that stores a property key, an entity id, a value and an owner as strings
 * in each row. Active Objects generates the implementation. @Preload loads these columns eagerly
 * when rows are fetched, and Jackson may serialize fields of any visibility.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;

import net.java.ao.Entity;
import net.java.ao.Preload;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
@Preload
public interface JExcelProperty extends Entity, Serializable
{
	public String getPropertyKey();

	public void setPropertyKey(String propertyKey);

	public String getEntityId();

	public void setEntityId(String entityId);

	public String getPropertyValue();

	public void setPropertyValue(String propertyValue);

	public String getOwner();

	public void setOwner(String owner);
}
