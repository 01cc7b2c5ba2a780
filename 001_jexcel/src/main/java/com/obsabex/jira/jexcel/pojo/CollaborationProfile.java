/*
 * Describes a user present in a workbook for the client; Jackson serialises all fields directly
 * through field visibility ANY. Equality and hash depend on key alone, so a Set of profiles holds
 * at most one entry per user key, whatever the name, picture or lastActive of the entries say.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * A user active in a workbook. Equality and hash use the user key only.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class CollaborationProfile implements Serializable {

	private static final long serialVersionUID = -1874652094215574377L;

	private String key;
	private String userName;
	private String userDisplayName;
	private String emailAddress;
	private String profilePicture;
	private Date lastActive;

	public void setKey(String key) {
		this.key = key;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserDisplayName(String userDisplayName) {
		this.userDisplayName = userDisplayName;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public void setProfilePicture(String profilePicture) {
		this.profilePicture = profilePicture;
	}

	public Date getLastActive() {
		return lastActive;
	}

	public void setLastActive(Date lastActive) {
		this.lastActive = lastActive;
	}

	@Override
	public int hashCode() {
		// A null key hashes to 0, which agrees with equals, where two null keys are equal.
		return key == null ? 0 : key.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Requiring the exact same class means a subclass instance never equals a
		// CollaborationProfile even with the same key, which keeps equals symmetric.
		if (obj == null || getClass() != obj.getClass())
			return false;
		String otherKey = ((CollaborationProfile) obj).key;
		return key == null ? otherKey == null : key.equals(otherKey);
	}
}
