package com.obsabex.jira.jexcel.pojo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Result of a delete: an error message for each issue id that could not be deleted.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DeleteResponse implements Serializable {

	private static final long serialVersionUID = -7306249198462513853L;

	private Map<Long, String> errors = new HashMap<Long, String>();

	public Map<Long, String> getErrors() {
		return errors;
	}
}
