/*
 * Describes one table column's label and its display and edit flags. The Jackson field-visibility
 * annotation makes every field, private or not, part of the JSON shape. A fixed serialVersionUID
 * keeps Java serialization stable. copy() gives an independent instance whose issue-type set is a
 * new collection, so changing the copy's set leaves the original's untouched.
 */
package com.obsabex.jira.simplanner.pojo;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ColumnData implements Serializable {

	private static final long serialVersionUID = 6007445858133676615L;

	private String label;

	private boolean dynamic;

	private boolean inDynamicMap;

	private boolean visible;

	private boolean visibilityLocked;

	private boolean readOnly;

	private boolean resizable;

	private String customFieldId;

	/**
	 * May be null; copy() keeps a null set as null instead of turning it into an empty set.
	 */
	private Set<String> supportedIssueTypes;

	public ColumnData() {
	}

	/**
	 * Copies every field: strings and booleans are shared or copied by value, and only the
	 * issue-type set needs a new collection. A field added to this class must also be copied here,
	 * or copies will hold its default value instead.
	 */
	public ColumnData copy() {
		ColumnData copy = new ColumnData();
		copy.setDynamic(dynamic);
		copy.setInDynamicMap(inDynamicMap);
		copy.setLabel(label);
		copy.setReadOnly(readOnly);
		copy.setVisible(visible);
		copy.setResizable(resizable);
		copy.setVisibilityLocked(visibilityLocked);
		copy.setCustomFieldId(customFieldId);
		if (supportedIssueTypes != null) {
		    // A HashSet does not keep the source set's iteration order, so the copy may list the
		    // same types in a different order.
		    copy.setSupportedIssueTypes(new HashSet<String>(supportedIssueTypes));
		}
		return copy;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public boolean isDynamic() {
		return dynamic;
	}

	public void setDynamic(boolean dynamic) {
		this.dynamic = dynamic;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isInDynamicMap() {
		return inDynamicMap;
	}

	public void setInDynamicMap(boolean inDynamicMap) {
		this.inDynamicMap = inDynamicMap;
	}

	public boolean isResizable() {
		return resizable;
	}

	public void setResizable(boolean resizable) {
		this.resizable = resizable;
	}

	public boolean isVisibilityLocked() {
		return visibilityLocked;
	}

	public void setVisibilityLocked(boolean visibilityLocked) {
		this.visibilityLocked = visibilityLocked;
	}

	public String getCustomFieldId() {
		return customFieldId;
	}

	public void setCustomFieldId(String customFieldId) {
		this.customFieldId = customFieldId;
	}

	public Set<String> getSupportedIssueTypes() {
	    return supportedIssueTypes;
	}

	public void setSupportedIssueTypes(Set<String> supportedIssueTypes) {
	    this.supportedIssueTypes = supportedIssueTypes;
	}

	@Override
	public String toString() {
	    // Prints every field except serialVersionUID; the set prints through its own toString, and
	    // a null set prints as null.
	    return "ColumnData{" +
            "customFieldId=" + customFieldId +
            ", label=" + label +
            ", dynamic=" + dynamic +
            ", inDynamicMap=" + inDynamicMap +
            ", visible=" + visible +
            ", visibilityLocked=" + visibilityLocked +
            ", readOnly=" + readOnly +
            ", resizable=" + resizable +
            ", supportedIssueTypes=" + supportedIssueTypes +
            '}';
	}

}
