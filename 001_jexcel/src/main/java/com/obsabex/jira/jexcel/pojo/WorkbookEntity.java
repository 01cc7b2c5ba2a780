package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * A munkafüzetek adatait tároló entitás.
 */
@Preload
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public interface WorkbookEntity extends Entity, Serializable {

	/**
	 * A munkafüzet neve.
	 */
	String getName();
	
	/**
	 * A munkafüzet neve.
	 */
	void setName(String name);
	
	/**
	 * Az eredeti lekérdezés.
	 */
	@StringLength(StringLength.UNLIMITED)
	String getOriginalQuery();
	
	/**
	 * Az eredeti lekérdezés.
	 */
	@StringLength(StringLength.UNLIMITED)
	void setOriginalQuery(String query);
	
	/**
	 * Szűrő ID-ja.
	 */
	Long getFilterId();
	
	/**
	 * Szűrő ID-ja.
	 */
	void setFilterId(Long filterId);
	
	/**
	 * Sorrend a munkafüzetek között.
	 */
	int getPosition();
	
	/**
	 * Sorrend a munkafüzetek között.
	 */
	void setPosition(int position);
	
	/**
	 * A munkafüzet oszlopai.
	 */
	@OneToMany
	ColumnEntity[] getColumns();
	
	boolean getShowResolved();
	
	void setShowResolved(boolean showResolved);

	String getConfigProjects();

	void setConfigProjects(String configProjects);
}
