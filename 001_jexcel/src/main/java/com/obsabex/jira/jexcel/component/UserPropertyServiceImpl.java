/*
 * Stores whether a user's issue panel is shown as a per-user property keyed by the user key,
 * reading and writing it through the generic property service.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.pojo.JExcelProperty;
import com.obsabex.jira.jexcel.pojo.JExcelPropertyKey;

/**
 * Service to handle properties that relates to specific user.
 */
public class UserPropertyServiceImpl implements UserPropertyService {

	private final PropertyService propertyService;

	public UserPropertyServiceImpl(PropertyService propertyService) {

		this.propertyService = propertyService;
	}

	/* (non-Javadoc)
	 * @see com.obsabex.jira.jexcel.component.UserPropertyService.getIssuePanelState(
	 * ApplicationUser)
	 */
	@Override
	public boolean getIssuePanelState(ApplicationUser user) {

		JExcelProperty property = propertyService.getUniqueOwnerPropertyByKey(JExcelPropertyKey.ISSUE_PANEL_STATE.toString(),
				user.getKey());

		// Defaults to true when no unique property exists, including when several rows conflict; a
		// stored value counts as true only if it is exactly the lowercase text true.
		return property == null || "true".equals(property.getPropertyValue());

	}

	/* (non-Javadoc)
	 * @see com.obsabex.jira.jexcel.component.UserPropertyService.setIssuePanelState(
	 * ApplicationUser, boolean)
	 */
	@Override
	public void setIssuePanelState(final ApplicationUser user, final boolean state) {

		// Stored without an entity id; createOrUpdateUniqueOwnerProperty also collapses any
		// duplicate rows for this key and user into one.
		propertyService.createOrUpdateUniqueOwnerProperty(JExcelPropertyKey.ISSUE_PANEL_STATE.toString(), String.valueOf(state),
				user.getKey(), null);
	}
}
