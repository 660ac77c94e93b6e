/*
 * Contract for an object holding a list of followers of type T.
 */
package com.velrator.triptrackercommon.common;

import java.util.ArrayList;

public interface InterfaceFollower<T> {
	public void setFollowers(ArrayList<T> followers);
	public void addFollower(T follower);
	ArrayList<T> getFollowers();
}
