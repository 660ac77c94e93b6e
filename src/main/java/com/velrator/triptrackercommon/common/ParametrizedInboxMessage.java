package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

/**
 * Message body whose text is a string resource, named by type, formatted with value0.
 */
public class ParametrizedInboxMessage {

	/**
	 * Name of a string resource taking one %s.
	 */
	@Expose
	private String type;

	@Expose
	private String value0;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue0() {
		return value0;
	}

	public void setValue0(String value0) {
		this.value0 = value0;
	}
}
