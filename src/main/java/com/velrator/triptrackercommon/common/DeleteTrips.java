/*
 * Holds a deletion answer: a success flag and the deleted trip ids, both Gson @Expose fields.
 */
package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

/**
 * Answer to a trip deletion: the ids the server removed.
 */
public class DeleteTrips {

	@Expose
	private boolean success;

	/**
	 * Null until set; getDeleted returns this same list, not a copy.
	 */
	@Expose
	private ArrayList<Integer> deleted;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public ArrayList<Integer> getDeleted() {
		return deleted;
	}

	public void setDeleted(ArrayList<Integer> deleted) {
		this.deleted = deleted;
	}
}
