package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.pojo.JExcelProperty;
import com.obsabex.jira.jexcel.pojo.PropertySetup;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.util.List;

/**
 * Service to manage entity properties
 */
public interface PropertyService {

	/** DEFAULT_USER */
	public static final String DEFAULT_USER = "JIRA";
	
	/** DEFAULT_ENTITY */
	public static final String DEFAULT_ENTITY = "SYSTEM";

	/**
	 * Create a new property in the DB, unless an identical one already exists
	 * 
	 * @param propertyKey
	 *            the name of the property
	 * @param propertyValue
	 *            the value of the property
	 * @param owner
	 *            the generator of the property. In most cases it is a user
	 * @param entityId
	 *            the entity id
	 */
	void createProperty(String propertyKey, String propertyValue, String owner, String entityId);

	/**
	 * Get the first property based on the property key and owner
	 */
	JExcelProperty getPropertyForOwner(String propertyKey, String owner);

	/**
	 * All properties with this key and owner; an empty list when none exist.
	 */
	List<JExcelProperty> getPropertiesForOwner(String key, String owner);

	/**
	 * Get a property matching all four values
	 * 
	 * @param propertyKey
	 *            the name of the property
	 * @param propertyValue
	 *            the value of the property
	 * @param owner
	 *            the generator of the property. In most cases it is a user
	 * @param entityId
	 *            the entity id
	 */
	JExcelProperty getProperty(String propertyKey, String propertyValue, String owner, String entityId);

	/**
	 * First property matching key, owner and entity id, or null.
	 */
	JExcelProperty getPropertyForEntityAndOwner(String propertyKey, String owner, String entityId);

	JExcelProperty getPropertyForEntity(String propertyKey, String entityId);

	/**
	 * Returns properties of every key for this owner and entity.
	 */
	List<JExcelProperty> getPropertiesForEntityAndOwner(String owner, String entityId);

	List<JExcelProperty> getPropertiesForEntity(String entityId);

	List<JExcelProperty> getPropertiesForKey(String propertyKey);

	List<JExcelProperty> getPropertiesForOwner(String owner);

	/**
	 * Deletes the first row equal to all four values; does nothing when none matches.
	 */
	void deleteProperty(String propertyKey, String propertyValue, String owner, String entityId);

	/**
	 * delete a prop
	 */
	void deleteProperty(JExcelProperty jExcelProperty);

	/**
	 * Delete all prop for an owner
	 */
	void deleteOwnerProperties(String owner);

	/**
	 * Create or Update unique owner property
	 */
	void createOrUpdateUniqueOwnerProperty(String propertyKey, String propertyValue, String owner, String entityId);

	/**
	 * Updates the first row for key, owner and entity id, or creates one when none exists.
	 */
	void createOrUpdateUniqueEntityOwnerProperty(String key, String value, String owner, String entityId);

	/**
	 * Returns a property only when exactly one exists for key and owner; null for none or several.
	 */
	JExcelProperty getUniqueOwnerPropertyByKey(String propertyKey, String owner);

	List<JExcelProperty> getPropertyByValue(String value, String owner);

	/**
	 * Matches by key and entity only; owner is used only when a new row is created.
	 */
	void createOrUpdateUniqueEntityProperty(String key, String value, String owner, String entityId);

	PropertySetup getCustomPropertiesForUser(ApplicationUser user, Workbook wb);

	/**
	 * True when no group access property exists, or when the user is in one of the listed groups.
	 */
	boolean userHasAccessToJexcel(ApplicationUser user);

	/**
	 * Delete all properties with the given key
	 */
	void deleteAllProperty(String key);
}
