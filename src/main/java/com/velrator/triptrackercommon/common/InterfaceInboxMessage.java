/*
 * Contract for an object holding a list of inbox messages of type T.
 */
package com.velrator.triptrackercommon.common;

import java.util.ArrayList;

public interface InterfaceInboxMessage<T> {
	public void setInboxMessages(ArrayList<T> inboxMessages);
	public void addInboxMessage(T inboxMessage);
	public ArrayList<T> getInboxMessages();
}
