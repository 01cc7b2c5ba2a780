package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.user.ApplicationUser;

/**
 * Service to handle properties that relates to specific user.
 */
public interface UserPropertyService {

    /**
     * Returns the stored state, or true when none is stored.
     */
    public boolean getIssuePanelState(ApplicationUser user);

    public void setIssuePanelState(final ApplicationUser user, final boolean state);
}
