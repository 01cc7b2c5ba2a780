package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.pojo.CollaborationProfile;

import java.util.Set;

/**
 * Manages the collaboration profiles of the users working on workbooks.
 */
public interface CollaborationManager {
    /**
     * Adds the profile of the given user to the given workbook.
     *
     * @param workbookId identifier of the workbook opened by the user.
     * @param user       represents the information of the given user.
     */
    void addProfile(Integer workbookId, ApplicationUser user);

    /**
     * Returns the collaboration profiles of the given workbook.
     *
     * @param workbookId identifier of the workbook opened by the user
     * @param user       represents the information of the given user.
     * @return the collaboration profiles of the given workbook.
     */
    Set<CollaborationProfile> getProfilesForWorkbook(int workbookId, ApplicationUser user);

    /**
     * Maintains the collaboration container of the given workbook.
     *
     * @param workbookId id of the workbook
     */
    void maintainContainerForWorkbook(Integer workbookId);

    /**
     * Removes the profile of the given user.
     *
     * @param user represents the information of the given user.
     */
    void removeProfile(ApplicationUser user);

    /**
     * Removes the given workbook from the collaboration.
     *
     * @param workbookId workbook identified by this id
     */
    void removeWorkbook(int workbookId);
}
