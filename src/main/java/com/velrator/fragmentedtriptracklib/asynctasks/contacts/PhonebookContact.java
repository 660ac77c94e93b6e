/*
 * Record of one phone book contact: id fields, name parts, display name and a list of emails.
 * LookupContactsAsyncTask fills the cid, names, display name and emails. The email list stays null
 * until the first valid addEmail, so getEmails can return null.
 */
package com.velrator.fragmentedtriptracklib.asynctasks.contacts;

import java.util.Vector;

public class PhonebookContact
{
	private String mId;
	private String mCid;
	private String mRid;
	private String mFirstname;
	private String mLastname;
	private String mDisplayName;
	private Vector<String> mEmails;
	
	public String getFirstname()
	{
		return mFirstname;
	}
	public void setFirstname(String firstname)
	{
		this.mFirstname = firstname;
	}
	public String getLastname()
	{
		return mLastname;
	}
	public void setLastname(String lastname)
	{
		this.mLastname = lastname;
	}
	public void addEmail(String email)
	{
		// Null and empty strings are ignored, so they never create the list or add an entry.
		if(email != null && email.length() != 0)
		{
			//if vector is null create a new empty one
			if(mEmails == null)
			{
				mEmails = new Vector<String>();
			}
			//if the email is not already in the vector, add it
			if(!mEmails.contains(email))
			{
				// Vector.contains compares with equals, which is case-sensitive, so two emails
				// differing only in letter case are both kept.
				mEmails.add(email);
			}
		}
	}

	public Vector<String> getEmails()
	{
		return mEmails;
	}
	public void setEmails(Vector<String> emails)
	{
		// This can replace the list with null, after which the next addEmail creates a new one.
		this.mEmails = emails;
	}
	public String getId()
	{
		return mId;
	}
	public void setId(String id)
	{
		this.mId = id;
	}
	public String getRid()
	{
		return mRid;
	}
	public void setRid(String rid)
	{
		this.mRid = rid;
	}
	public String getCid()
	{
		return mCid;
	}
	public void setCid(String cid)
	{
		this.mCid = cid;
	}
	public void setDisplayName(String name)
	{
		this.mDisplayName = name;
	}
	public String getDisplayName()
	{
		return mDisplayName;
	}
}
