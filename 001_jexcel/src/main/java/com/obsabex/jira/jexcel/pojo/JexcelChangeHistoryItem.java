/*
 * Holds one change to one field of an issue for the client's cell history. There are no getters,
 * so Jackson serialises the fields directly, and the server sets each one through its setter.
 */
package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * One entry of a cell's change history.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class JexcelChangeHistoryItem implements Serializable {

	private static final long serialVersionUID = 6093125782344612068L;

	/**
	 * Already text, so no date conversion happens when the item is serialised; the formatting is
	 * done wherever the item is built.
	 */
	private String changeDate;
	private String field;
	private String changedTo;
	private String userName;
	private String userDisplayName;
	private String userAvatarUrl;
	private boolean noAdditionalHistory;

	public void setChangeDate(String changeDate) {
		this.changeDate = changeDate;
	}

	public void setField(String field) {
		this.field = field;
	}

	public void setChangedTo(String changedTo) {
		this.changedTo = changedTo;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setUserDisplayName(String userDisplayName) {
		this.userDisplayName = userDisplayName;
	}

	public void setUserAvatarUrl(String userAvatarUrl) {
		this.userAvatarUrl = userAvatarUrl;
	}

	public void setNoAdditionalHistory(boolean noAdditionalHistory) {
		this.noAdditionalHistory = noAdditionalHistory;
	}
}
