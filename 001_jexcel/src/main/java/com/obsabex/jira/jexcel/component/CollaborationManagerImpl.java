/*
 * Keeps a per-workbook record of which users are active, in a static map shared by every instance
 * of this class. addProfile either stores a full profile for a user or refreshes the last-active
 * time of the one already stored. maintainContainerForWorkbook drops profiles idle longer than the
 * timeout. getProfilesForWorkbook returns a copy of a workbook's profiles without the caller.
 * Profiles are matched with equals against a probe profile that carries only the user key.
 */
package com.obsabex.jira.jexcel.component;

import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarService;
import com.atlassian.jira.user.ApplicationUser;
import com.obsabex.jira.jexcel.pojo.CollaborationProfile;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class CollaborationManagerImpl implements CollaborationManager
{
	// represents 90 seconds
	private static final long profileTimeout = 90000L;
	private final AvatarService avatarService;

	public CollaborationManagerImpl(AvatarService avatarService)
	{
		this.avatarService = avatarService;
	}

	/**
	 * Static, so all instances see the same workbooks; keys are workbook ids and each value is the
	 * concurrent set created in addProfile.
	 */
	private static Map<Integer, Set<CollaborationProfile>> profileContainer = new ConcurrentHashMap<Integer, Set<CollaborationProfile>>();

	public void addProfile(Integer workbookId, ApplicationUser user)
	{
		// One concurrent set per workbook: two first visitors share it, and requests may add,
		// clean up and copy it at the same time.
		Set<CollaborationProfile> profiles = profileContainer.computeIfAbsent(workbookId, id -> ConcurrentHashMap.newKeySet());
		CollaborationProfile skeletonProfile = createSkeletonProfileFromUser(user);
		// Whether the key-only probe matches a stored profile depends on
		// CollaborationProfile.equals; on a match no avatar lookup happens and only the timestamp
		// is refreshed.
		if (!profiles.contains(skeletonProfile))
		{
			profiles.add(createProfileFromUser(user));
		}
		else
		{
			updateTimerForProfile(skeletonProfile, profiles);
		}
	}

	private void updateTimerForProfile(CollaborationProfile profile, Set<CollaborationProfile> profiles)
	{
		// Scans the whole set because a Set gives no way to fetch the stored element equal to the
		// probe.
		for (CollaborationProfile storedProfile : profiles)
		{
			if (storedProfile.equals(profile))
			{
				storedProfile.setLastActive(new Date());
			}
		}
	}

	private CollaborationProfile createSkeletonProfileFromUser(ApplicationUser user)
	{
		CollaborationProfile profile = new CollaborationProfile();
		profile.setKey(user.getKey());
		return profile;
	}

	private CollaborationProfile createProfileFromUser(ApplicationUser user)
	{
		CollaborationProfile profile = createSkeletonProfileFromUser(user);
		profile.setProfilePicture(avatarService.getAvatarURL(user, user, Avatar.Size.NORMAL).toString());
		profile.setUserDisplayName(user.getDisplayName());
		profile.setUserName(user.getName());
		profile.setEmailAddress(user.getEmailAddress());
		profile.setLastActive(new Date());
		return profile;
	}

	public void maintainContainerForWorkbook(Integer workbookId)
	{
		if (profileContainer.containsKey(workbookId))
		{
			long currentTime = System.currentTimeMillis();
			Set<CollaborationProfile> profiles = profileContainer.get(workbookId);
			Iterator<CollaborationProfile> it = profiles.iterator();
			while (it.hasNext())
			{
				CollaborationProfile profile = it.next();
				// Example: a profile last active 100000 ms ago gives 100000 > 90000 and is
				// removed; one at exactly 90000 ms stays.
				if (currentTime - profile.getLastActive().getTime() > profileTimeout)
				{
					it.remove();
				}
			}
		}
	}

	public void removeProfile(ApplicationUser user)
	{
		// Builds a full profile, avatar lookup included, then removes each stored profile equal to
		// it from every workbook.
		CollaborationProfile profileToBeDeleted = createProfileFromUser(user);
		for (Integer workbookId : profileContainer.keySet())
		{
			Iterator<CollaborationProfile> it = profileContainer.get(workbookId).iterator();
			while(it.hasNext()) {
				CollaborationProfile profile = it.next();
				if (profile.equals(profileToBeDeleted))
				{
					it.remove();
				}
			}
		}
	}

	public void removeWorkbook(int workbookId)
	{
		// The int is boxed to Integer to match the map's keys; the workbook's profiles go with it.
		profileContainer.remove(workbookId);
	}

	public Set<CollaborationProfile> getProfilesForWorkbook(int workbookId, ApplicationUser user)
	{
		Set<CollaborationProfile> result = profileContainer.get(workbookId);
		// Copying keeps removeSelf from deleting the caller from the shared set; an unknown
		// workbook yields an empty set.
		result = result != null ? new HashSet<>(result) : new HashSet<>();
		removeSelf(workbookId, user, result);
		return result;
	}

	private void removeSelf(int workbookId, ApplicationUser user, Set<CollaborationProfile> result)
	{
		CollaborationProfile myProfile = createSkeletonProfileFromUser(user);
		if (result != null)
		{
			Iterator<CollaborationProfile> it = result.iterator();
			while (it.hasNext())
			{
				CollaborationProfile profile = it.next();
				if (profile.equals(myProfile))
				{
					it.remove();
				}
			}
		}
	}

}
