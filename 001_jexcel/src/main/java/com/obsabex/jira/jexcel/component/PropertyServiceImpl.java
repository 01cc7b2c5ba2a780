/*
 * Stores and queries plugin properties as ActiveObjects JExcelProperty rows, each holding a key, a
 * value, an owner (usually a user key) and an entity id. Every read and write runs inside
 * ao.executeInTransaction, and the list finders return an empty list rather than null when nothing
 * matches. The create-or-update methods build on the finders: they look up existing rows, then
 * update the value in place, create a row, or delete and recreate. The last two methods combine
 * these lookups to build a user's notification and workbook settings and to check group-based
 * access.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentService;
import com.obsabex.jira.jexcel.optional.JiraVersionDependentServiceAccessor;
import com.obsabex.jira.jexcel.pojo.JExcelProperty;
import com.obsabex.jira.jexcel.pojo.JExcelPropertyKey;
import com.obsabex.jira.jexcel.pojo.PropertySetup;
import com.obsabex.jira.jexcel.pojo.Workbook;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Service to manage properties of entity in scope of different owner
 */
public class PropertyServiceImpl implements PropertyService {

	/**
	 * Every database access in this class goes through this ActiveObjects instance, each one
	 * wrapped in a transaction callback.
	 */
	private final ActiveObjects ao;
	private final JiraVersionDependentService versionDependentService;

	public PropertyServiceImpl(ActiveObjects ao, JiraVersionDependentServiceAccessor versionDependentServiceAccessor) {
		this.ao = ao;
		// The version-dependent service is resolved once here and reused for the group lookups in
		// userHasAccessToJexcel.
		this.versionDependentService = versionDependentServiceAccessor.getJiraVersionDependentService();
	}

	/* (non-Javadoc)
	 * @see com.obsabex.jira.jexcel.component.PropertyService.createProperty(String, String, String,
	 * String)
	 */
	@Override
	public void createProperty(final String propertyKey, final String propertyValue, final String owner, final String entityId) {

		// The duplicate check compares all four columns, so a row with the same key, owner and
		// entity but a different value is still created as an additional row; the check and the
		// insert run in separate transactions.
		if (getProperty(propertyKey, propertyValue, owner, entityId) != null) {
			return;
		}

		ao.executeInTransaction(new TransactionCallback<JExcelProperty>() {

			@Override
			public JExcelProperty doInTransaction() {

				final JExcelProperty prop = ao.create(JExcelProperty.class);
				prop.setPropertyKey(propertyKey);
				prop.setPropertyValue(propertyValue);
				prop.setOwner(owner);
				prop.setEntityId(entityId);
				prop.save();
				return prop;
			}
		});
	}

	/**
	 * Keeps at most one row per key and owner, ignoring the entity id during lookup. With one
	 * match only its value is replaced and its original entity id stays; with, say, three matches
	 * all three are deleted and a single new row is created with the given entity id.
	 */
	@Override
	public void createOrUpdateUniqueOwnerProperty(final String key, String value, final String owner, String entityId) {
		List<JExcelProperty> properties = getPropertiesForOwner(key, owner);
		switch (properties.size()) {
		case 0:
			createProperty(key, value, owner, entityId);
			break;
		case 1:
			// The property already exists. We need to update that property value with the new one
			updateProperty(properties.get(0), value);
			break;
		default:
			// More than one property found: replace them with the new one
			for (JExcelProperty property : properties) {
				deleteProperty(property);
			}
			createProperty(key, value, owner, entityId);
			break;

		}

	}

	/**
	 * Looks up by key and entity id only, so a row for that entity owned by someone else is
	 * updated in place and keeps its original owner; the owner argument is used only when a new
	 * row is created.
	 */
	@Override
	public void createOrUpdateUniqueEntityProperty(final String key, String value, final String owner, final String entityId) {
		JExcelProperty prop = getPropertyForEntity(key, entityId);
		if (prop != null) {
			updateProperty(prop, value);
		} else {
			// No property yet, create it
			createProperty(key, value, owner, entityId);
		}

	}

	/**
	 * Matches on key, owner and entity id, so each owner gets its own row per entity.
	 */
	@Override
	public void createOrUpdateUniqueEntityOwnerProperty(final String key, String value, final String owner, String entityId) {
		JExcelProperty prop = getPropertyForEntityAndOwner(key, owner, entityId);
		if (prop != null) {
			updateProperty(prop, value);
		} else {
			// No property yet, create it
			createProperty(key, value, owner, entityId);
		}

	}

	/**
	 * Changes only the value of an already loaded row and saves it in its own transaction; key,
	 * owner and entity id are left untouched.
	 */
	private void updateProperty(final JExcelProperty jExcelProperty, final String value) {

		ao.executeInTransaction(new TransactionCallback<JExcelProperty>() {

			@Override
			public JExcelProperty doInTransaction() {
				jExcelProperty.setPropertyValue(value);
				jExcelProperty.save();
				return null;
			}
		});
	}

	/**
	 * Returns a row only when exactly one matches the key and owner; zero and several matches both
	 * yield null, so callers cannot tell those cases apart.
	 */
	@Override
	public JExcelProperty getUniqueOwnerPropertyByKey(String key, String owner) {
		List<JExcelProperty> properties = getPropertiesForOwner(key, owner);
		if (properties.size() == 1) {
			return properties.get(0);
		}
		return null;
	}

	@Override
	public List<JExcelProperty> getPropertiesForOwner(final String key, final String owner) {

		// The callback's result type is a single property, so matches are collected into this list
		// from inside the transaction and the list is returned afterwards; the other list finders
		// use the same pattern.
		final List<JExcelProperty> properties = new ArrayList<JExcelProperty>();
		ao.executeInTransaction(new TransactionCallback<JExcelProperty>() {

			@Override
			public JExcelProperty doInTransaction() {

				JExcelProperty[] props = ao.find(JExcelProperty.class, "PROPERTY_KEY = ? AND OWNER = ?", key, owner);
				if (props != null && props.length > 0) {
					properties.addAll(Arrays.asList(props));
				}
				return null;

			}
		});

		return properties;
	}

	@Override
	public JExcelProperty getPropertyForOwner(final String key, final String owner) {

		// Returns the first row of the find result, or null if none; the query has no ordering, so
		// which of several matches comes first is not fixed.
		return ao.executeInTransaction(new TransactionCallback<JExcelProperty>() {

			@Override
			public JExcelProperty doInTransaction() {

				JExcelProperty[] props = ao.find(JExcelProperty.class, "PROPERTY_KEY = ? AND OWNER = ?", key, owner);
				if (props != null && props.length > 0) {
					return props[0];
				}
				return null;

			}
		});
	}

	@Override
	public JExcelProperty getProperty(final String key, final String value, final String owner, final String entityId) {

		return ao.executeInTransaction(new TransactionCallback<JExcelProperty>() {

			@Override
			public JExcelProperty doInTransaction() {

				// Placeholders are bound in the order key, owner, value, entity id, matching the
				// column order in the where clause rather than the method's parameter order.
				JExcelProperty[] props = ao.find(JExcelProperty.class,
						"PROPERTY_KEY = ? AND OWNER = ? AND PROPERTY_VALUE = ? AND ENTITY_ID = ?", key, owner, value, entityId);
				if (props != null && props.length > 0) {
					return props[0];
				}
				return null;

			}
		});
	}

	@Override
	public JExcelProperty getPropertyForEntityAndOwner(final String key, final String owner, final String entityId) {

		return ao.executeInTransaction(new TransactionCallback<JExcelProperty>() {

			@Override
			public JExcelProperty doInTransaction() {

				JExcelProperty[] props = ao.find(JExcelProperty.class, "PROPERTY_KEY = ? AND OWNER = ? AND ENTITY_ID = ?", key, owner,
						entityId);
				if (props != null && props.length > 0) {
					return props[0];
				}
				return null;

			}
		});
	}

	@Override
	public JExcelProperty getPropertyForEntity(final String key, final String entityId) {

		return ao.executeInTransaction(new TransactionCallback<JExcelProperty>() {

			@Override
			public JExcelProperty doInTransaction() {

				JExcelProperty[] props = ao.find(JExcelProperty.class, "PROPERTY_KEY = ? AND ENTITY_ID = ?", key, entityId);
				if (props != null && props.length > 0) {
					return props[0];
				}
				return null;

			}
		});
	}

	@Override
	public List<JExcelProperty> getPropertiesForEntityAndOwner(final String owner, final String entityId) {

		final List<JExcelProperty> properties = new ArrayList<JExcelProperty>();

		ao.executeInTransaction(new TransactionCallback<JExcelProperty>() {

			@Override
			public JExcelProperty doInTransaction() {

				JExcelProperty[] props = ao.find(JExcelProperty.class, "OWNER = ? AND ENTITY_ID = ?", owner, entityId);
				if (props != null && props.length > 0) {
					properties.addAll(Arrays.asList(props));
				}
				return null;

			}
		});

		return properties;
	}

	@Override
	public List<JExcelProperty> getPropertiesForEntity(final String entityId) {

		final List<JExcelProperty> properties = new ArrayList<JExcelProperty>();

		ao.executeInTransaction(new TransactionCallback<JExcelProperty>() {

			@Override
			public JExcelProperty doInTransaction() {

				JExcelProperty[] props = ao.find(JExcelProperty.class, "ENTITY_ID = ?", entityId);
				if (props != null && props.length > 0) {
					properties.addAll(Arrays.asList(props));
				}
				return null;

			}
		});

		return properties;
	}

	@Override
	public List<JExcelProperty> getPropertiesForOwner(final String owner) {

		final List<JExcelProperty> properties = new ArrayList<JExcelProperty>();

		ao.executeInTransaction(new TransactionCallback<JExcelProperty>() {

			@Override
			public JExcelProperty doInTransaction() {

				JExcelProperty[] props = ao.find(JExcelProperty.class, "owner = ?", owner);
				if (props != null && props.length > 0) {
					properties.addAll(Arrays.asList(props));
				}
				return null;

			}
		});

		return properties;
	}

	@Override
	public List<JExcelProperty> getPropertyByValue(final String value, final String owner) {

		final List<JExcelProperty> properties = new ArrayList<JExcelProperty>();

		ao.executeInTransaction(new TransactionCallback<JExcelProperty>() {

			@Override
			public JExcelProperty doInTransaction() {

				JExcelProperty[] props = ao.find(JExcelProperty.class, "OWNER = ? AND PROPERTY_VALUE = ?", owner, value);
				if (props != null && props.length > 0) {
					properties.addAll(Arrays.asList(props));
				}
				return null;

			}
		});

		return properties;
	}

	@Override
	public List<JExcelProperty> getPropertiesForKey(final String key) {

		final List<JExcelProperty> properties = new ArrayList<JExcelProperty>();

		ao.executeInTransaction(new TransactionCallback<JExcelProperty>() {

			@Override
			public JExcelProperty doInTransaction() {

				JExcelProperty[] props = ao.find(JExcelProperty.class, "PROPERTY_KEY = ?", key);
				if (props != null && props.length > 0) {
					properties.addAll(Arrays.asList(props));
				}
				return null;

			}
		});

		return properties;
	}

	/**
	 * Loads and deletes all of the owner's rows within a single transaction.
	 */
	@Override
	public void deleteOwnerProperties(final String owner) {

		ao.executeInTransaction(new TransactionCallback<JExcelProperty>() {

			@Override
			public JExcelProperty doInTransaction() {

				JExcelProperty[] props = ao.find(JExcelProperty.class, "OWNER = ?", owner);
				if (props != null && props.length > 0) {
					for (JExcelProperty prop : props) {
						ao.delete(prop);
					}
				}
				return null;
			}
		});

	}

	/**
	 * When no row matches all four values, getProperty returns null and the delete below does
	 * nothing.
	 */
	@Override
	public void deleteProperty(String key, String value, String owner, String entityId) {
		JExcelProperty prop = getProperty(key, value, owner, entityId);
		deleteProperty(prop);

	}

	@Override
	public void deleteProperty(final JExcelProperty property) {

		// A null property is ignored, which lets callers pass a lookup result straight through.
		if (property != null) {

			ao.executeInTransaction(new TransactionCallback<JExcelProperty>() {

				@Override
				public JExcelProperty doInTransaction() {

					ao.delete(property);
					return null;
				}
			});
		}

	}

	/**
	 * Reads the matching rows in one transaction and deletes them in a second; with no matches no
	 * delete transaction is started.
	 */
	@Override
	public void deleteAllProperty(String key) {

		final List<JExcelProperty> props = getProperties(key);

		if ( props.size() > 0 ) {

			ao.executeInTransaction(new TransactionCallback<JExcelProperty>() {

				@Override
				public JExcelProperty doInTransaction() {

					for ( JExcelProperty p : props ) {
						ao.delete(p);
					}
					return null;
				}
			});
		}

	}

	/**
	 * Returns the Arrays.asList or Collections.emptyList result directly, so the list is
	 * fixed-size or immutable and callers must not modify it.
	 */
	private List<JExcelProperty> getProperties(final String key) {

		return ao.executeInTransaction(new TransactionCallback<List<JExcelProperty>>() {

			@Override
			public List<JExcelProperty> doInTransaction() {

				JExcelProperty[] props = ao.find(JExcelProperty.class, "PROPERTY_KEY = ?", key);
				if ( props != null && props.length > 0 ) {
					return Arrays.asList(props);
				}
				return Collections.emptyList();
			}
		});

	}

	/**
	 * Builds a setup for the user from two owner properties and, if a workbook is given, all rows
	 * the user owns for that workbook's property entity id.
	 */
	@Override
	public PropertySetup getCustomPropertiesForUser(ApplicationUser user, Workbook wb) {
		
		PropertySetup setup = new PropertySetup();
		JExcelProperty deleteProp = getPropertyForOwner(
				JExcelPropertyKey.SEND_EMAIL_ON_DELETE.toString(), user.getKey());
		JExcelProperty updateProp = getPropertyForOwner(
				JExcelPropertyKey.SEND_EMAIL_ON_UPDATE.toString(), user.getKey());
		// An absent property leaves the flag null rather than false; otherwise Boolean.valueOf
		// yields true only for the text true in any letter case, so a stored value such as yes
		// becomes false.
		setup.setSupressNotificationOnDelete( deleteProp == null ? null : Boolean.valueOf(deleteProp.getPropertyValue()));
		setup.setSupressNotificationOnUpdate( updateProp == null ? null : Boolean.valueOf(updateProp.getPropertyValue()));
		if ( wb != null ) {
			// Each workbook row is copied into the setup's property map under its property key.
			List<JExcelProperty> wbProps = getPropertiesForEntityAndOwner(user.getKey(), wb.getPropertyEntityId() );
			for( JExcelProperty prop : wbProps ) {
				setup.getProperties().put(prop.getPropertyKey(), prop.getPropertyValue());
			}
		}
		return setup;
	}

	/**
	 * Each GROUP_HAS_ACCESS row holds one group name as its value, whatever its owner or entity.
	 * Access is granted when no such row exists or when the user belongs to at least one listed
	 * group.
	 */
	@Override
	public boolean userHasAccessToJexcel(ApplicationUser user) {
		
		boolean userHasAccess = false;
		List<JExcelProperty> groupsHasAccess = getPropertiesForKey(JExcelPropertyKey.GROUP_HAS_ACCESS.toString());
		if ( groupsHasAccess.isEmpty() ) {
			// No group restriction configured: everyone has access
			userHasAccess = true;
		} else {
			Collection<String> userGroups = versionDependentService.getGroupNamesForUser(user);
			// If the group names come back null while a group restriction exists, the user is
			// denied.
			if ( userGroups != null ) {
				for ( JExcelProperty prop: groupsHasAccess ) {
					if ( userGroups.contains(prop.getPropertyValue()) ) {
						userHasAccess = true;
						break;
					}
				}
			}
		}
		return userHasAccess;
	}
}
