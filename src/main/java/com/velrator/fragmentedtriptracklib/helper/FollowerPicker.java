/*
 * A dialog that shows a checkable list of followers and reports the checked ones to a
 * FollowerPickerListener. The three-argument constructor binds the given list to a
 * FollowerListViewAdapter, checks or unchecks every row, and routes all five buttons to onClick.
 * The checked state lives only in the ListView's checked positions. getSelectedFollowers maps
 * those positions back to followers through the adapter. setAllTo and setSelectedFollower index
 * rows by their position in mFollowers, so that list and the adapter's rows must keep the same
 * order. The Select and Cancel buttons only notify the listener; onClick never dismisses the
 * dialog itself.
 */
package com.velrator.fragmentedtriptracklib.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.velrator.fragmentedtriptracklib.GroupEditorActivity;
import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.follower.DbFollower;

import java.util.ArrayList;

public class FollowerPicker extends Dialog implements View.OnClickListener
{
	private ArrayList<DbFollower> mFollowers;
	private ListView              mListView;
	private FollowerListViewAdapter myAdapter;
	private FollowerPickerListener mFollowerPickerListener;
	private Context mContext;

	/**
	 * Sets only the layout and title; the list view, adapter and buttons are wired by the
	 * three-argument constructor, which runs this one first.
	 */
	public FollowerPicker(Context context)
	{
		super(context);
		this.mContext = context;
		setContentView(R.layout.follower_picker_dialog_layout);
		setTitle(R.string.triptrack_follower_picker_title);
	}
	
	public FollowerPicker(Context context, ArrayList<DbFollower> followers, Boolean state)
	{
		this(context);
	    setContentView(R.layout.follower_picker_dialog_layout);
        mFollowers    = followers;

        mListView = (ListView) findViewById(R.id.myListView);
        myAdapter  = new FollowerListViewAdapter(context, R.layout.follower_picker_line_layout, mFollowers);
        mListView.setAdapter(myAdapter);
        // Keeps row children from taking focus, so a tap on a row reaches the ListView and toggles
        // that row's checked state.
        mListView.setItemsCanFocus(false);

        // Applies the initial state to every row; for example, true with three followers checks
        // positions 0, 1 and 2.
        setAllTo(state);
        
        Button b = (Button) findViewById(R.id.select_all);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.select_none);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.manage_list);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.select);
        b.setOnClickListener(this);
        b = (Button) findViewById(R.id.cancel);
        b.setOnClickListener(this);
	}
	
	/**
	 * Replaces only the field's reference; the adapter is not rebuilt or told about the new list.
	 */
	public void setFollower(ArrayList<DbFollower> followers)
	{
	    this.mFollowers = followers;
	}
	
	/**
	 * Walks positions 0 to size minus 1 of mFollowers, so rows beyond that count are left as they
	 * are.
	 */
	public void setAllTo(Boolean val)
	{
        int n = mFollowers.size();
        for (int i = 0; i < n; i++)
        {
	        mListView.setItemChecked(i, val);
        }
	}
	
	/**
	 * A row that was checked and then unchecked can stay in the array with the value false, so
	 * each value is tested and not just its key. For example, the entries {0:true, 2:false,
	 * 3:true} yield the followers at positions 0 and 3.
	 */
	public ArrayList<DbFollower> getSelectedFollowers()
	{
		ArrayList<DbFollower> followers = new ArrayList<DbFollower>();
		SparseBooleanArray checked = mListView.getCheckedItemPositions();
    	int checkedItemsCount = checked.size();
		for (int i=0; i < checkedItemsCount; i++)
    	{
    		int position = checked.keyAt(i);

    		if (checked.valueAt(i))
    		{
    			followers.add(myAdapter.getItem(position));
    		}
        }
		return followers;
	}
	
    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        if (id == R.id.select)
        {
        	if (mFollowerPickerListener != null)
        	    mFollowerPickerListener.onSelect(this, getSelectedFollowers());
        }
        else if (id == R.id.cancel)
        {
        	if (mFollowerPickerListener != null)
        	    mFollowerPickerListener.onCancel(this);
        }
        else if (id == R.id.select_all)
        {
        	setAllTo(true);
        }
        else if (id == R.id.select_none)
        {
        	setAllTo(false);
        }
        else if (id == R.id.manage_list)
        {
        	// Opens GroupEditorActivity from the stored context while this dialog stays open; the
        	// list here is not reloaded afterwards.
        	Intent newView = new Intent(mContext, GroupEditorActivity.class);
            mContext.startActivity(newView);
        }

    }
	
	/**
	 * Both callbacks receive the dialog, so the receiver can dismiss it or read more state from
	 * it.
	 */
	public interface FollowerPickerListener
	{
		void onSelect(FollowerPicker source, ArrayList<DbFollower> followers);
		void onCancel(FollowerPicker source);
	}

	public FollowerPickerListener getFollowerPickerListener()
	{
		return mFollowerPickerListener;
	}

	public void setFollowerPickerListener(FollowerPickerListener mFollowerPickerListener)
	{
		this.mFollowerPickerListener = mFollowerPickerListener;
	}

	/**
	 * Compares emails exactly and case-sensitively, and stops at the first match; an address that
	 * is not in the list changes nothing.
	 */
	public void setSelectedFollower(String emailAddress, boolean state)
	{
		int n = mFollowers.size();
		for (int i = 0; i < n; i++)
		{
			if (mFollowers.get(i).getEmail().equals(emailAddress))
			{
			    mListView.setItemChecked(i, state);
				break;
			}
		}
	}

	public void addAlreadySelectedFollower(String email)
	{
        myAdapter.addAlreadySelectedFollower(email);	    
	}
}
