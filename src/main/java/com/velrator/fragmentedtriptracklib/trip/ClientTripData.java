/*
 * Keeps one trip's client-side state: its metadata, recorded points, inbox messages, followers,
 * status-change timeline and log events. Points enter through addPoint, which updates the running
 * distance, the fastest-point index and the average speed; setTrip rebuilds a trip from a TripData
 * by replaying its points through addPoint. The status timeline in mTripStatusChange drives the
 * duration figures, the gap filling of the speed chart and the log that buildTripLog assembles.
 * Log events raise a notification, a broadcast and a sound unless they are added silently. Trips
 * are saved to and loaded from local JSON files, and share dialogs start here; mContext must be
 * set before the methods that read it.
 */
package com.velrator.fragmentedtriptracklib.trip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.TriptrackActivity;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.app.settings.UserSettings;
import com.velrator.fragmentedtriptracklib.asynctasks.tokml.ToKmlFileReq;
import com.velrator.fragmentedtriptracklib.asynctasks.tokml.ToKmlFileTask;
import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherData;
import com.velrator.fragmentedtriptracklib.constants.Const;
import com.velrator.fragmentedtriptracklib.customviews.ChartLineView;
import com.velrator.fragmentedtriptracklib.db.dao.DbFollowerDAO;
import com.velrator.fragmentedtriptracklib.dialogfragments.DialogAction;
import com.velrator.fragmentedtriptracklib.dialogfragments.SimpleDialog;
import com.velrator.fragmentedtriptracklib.follower.DbFollower;
import com.velrator.fragmentedtriptracklib.follower.FollowerGroup;
import com.velrator.fragmentedtriptracklib.helper.AudioHelper;
import com.velrator.fragmentedtriptracklib.helper.DebugToast;
import com.velrator.fragmentedtriptracklib.helper.FollowerPicker;
import com.velrator.fragmentedtriptracklib.helper.FollowerPicker.FollowerPickerListener;
import com.velrator.fragmentedtriptracklib.helper.JsonHelper;
import com.velrator.fragmentedtriptracklib.helper.PhonebookHelper;
import com.velrator.fragmentedtriptracklib.trip.ClientTripMetaData.Status;
import com.velrator.fragmentedtriptracklib.triplog.TripLogEvent;
import com.velrator.fragmentedtriptracklib.triplog.TripLogEvent.Type;
import com.velrator.fragmentedtriptracklib.utils.CheckPermissions;
import com.velrator.fragmentedtriptracklib.utils.DateTimeUtils;
import com.velrator.triptrackercommon.common.DistanceHelper;
import com.velrator.triptrackercommon.common.Follower;
import com.velrator.triptrackercommon.common.InboxMessage;
import com.velrator.triptrackercommon.common.ParametrizedInboxMessage;
import com.velrator.triptrackercommon.common.PostTripImage;
import com.velrator.triptrackercommon.common.TripData;
import com.velrator.triptrackercommon.common.TripPoint;
import com.velrator.triptrackercommon.common.TripPointType;
import com.velrator.triptrackercommon.common.TripStatusTracking;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.ValueFormatter;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.annotations.Expose;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientTripData {
	/**
	 * Matches a leading stamp of the form dd/dd/dd - dd:dd followed by any spaces; syncUndatedName
	 * strips it to get the trip's undated name.
	 */
	private static final String sUNDATED_NAME_REGEXP = "^[0-9]{2}\\/[0-9]{2}\\/[0-9]{2} - [0-9]{2}:[0-9]{2} *";
	private static final Pattern sPATTERN = Pattern.compile(sUNDATED_NAME_REGEXP);
	/**
	 * Sample count that initTripSpeedLines asks getSpeedStats for; getSpeedStats may use fewer.
	 */
	private static final int Nb_MAX_SPEEDLINE_SAMPLES = 100;
	/**
	 * getSpeedStats divides the point count by 3 and then divides the duration by the result, so
	 * at least 3 points keep that divisor at 1 or more.
	 */
	private static final int NB_MIN_POINTS_FOR_LINE_CHART = 3;
	/**
	 * Row picked in the share dialog, set by its list clicks; -1 means nothing is picked and the
	 * select button only shows a toast.
	 */
	private int mSelectedMean = -1;
	/**
	 * Positions of the two rows in the share dialog's choice list, in the order choiceList builds
	 * them.
	 */
	private final int POSITION_SHARE_BY_TRAVEL_EMATE = 0;
	private final int POSITION_SHARE_BY_SOCIAL_NETWORKS = 1;
	/**
	 * Kept in a field so the show listener can reach the dialog's list rows and positive button
	 * after create().
	 */
	private AlertDialog mShareBySelector;
	/**
	 * Time of the last address, held only here and not in the metadata.
	 */
	private Date mLastAddressDate;
	/**
	 * Identity, names, addresses, times, distance, status and share code; most getters and setters
	 * of this class delegate to it.
	 */
	@Expose
	private ClientTripMetaData tripMetaData;
	/**
	 * Newest first, because addTripLogEvents inserts each event at the head.
	 */
	ArrayList<TripLogEvent> tripLogEvents;
	/**
	 * Index into points of the fastest point; resetTrip sets it to -1, which makes the next
	 * addPoint mark its point as fastest.
	 */
	private int fastestPointIdx;
	@Expose
	private ArrayList<ClientInboxMessage> inboxMessages;
	@Expose
	private ArrayList<ClientTripPoint> points;
	@Expose
	private ArrayList<ClientFollower> followers;
	private FollowerPicker mFollowerPicker;

	/**
	 * Sent as the start index in the inbox-changed broadcast; freeHeavyDisplayResources puts it
	 * back to 0.
	 */
	private int lastProcessedMessageIdx;
	/**
	 * Distance divided by whole seconds since the start time, set by addPoint and
	 * calculateAverageSpeed.
	 */
	private double mAverageSpeed;
	/**
	 * Null means not known; hasBeenShared counts null as not shared.
	 */
	private Boolean mHasBeenSharedTravelEmate = null;
	private Boolean mHasBeenSharedSocialNetworks = null;
	private boolean isSelected = false;
	/**
	 * -1 means no replay start; the value is only stored and returned here.
	 */
	private int replayFromIndex = -1;
	private int mNbPostedImages = 0;
	/**
	 * Lets buildTripLog return at once; it is cleared when the log is reset or an image bitmap is
	 * dropped, so the next call rebuilds.
	 */
	private boolean mBuildTripLogComplete = false;
	private boolean mWeatherDataRequested = false;
	/**
	 * Status changes in the order they were added, each with a timestamp and the index of the
	 * latest point at that time; entry 0 is taken as the trip start.
	 */
	private ArrayList<TripStatusTracking> mTripStatusChange;
	private WeatherData mWeatherData;
	/**
	 * 0 means the auto-weather timeout counts as reached on the first check.
	 */
	private long mLastAutoWeatherTimestamp = 0L;
	private boolean mUrlParseDone = false;
	private Context mContext;
	/**
	 * Cache filled by syncUndatedName; setTripName refreshes it.
	 */
	private String mUndatedString;

	/**
	 * One fixed id, so each new notification replaces the previous one and the delayed cancel
	 * removes whichever is showing.
	 */
	private final static int TEXT_NOTIFICATION = 215731634;

	public ClientTripData(Context context) {
		this.mContext = context;
		// Starts with empty metadata and no points; a context given here is what the name, weather
		// and chart methods later use.
		tripMetaData = new ClientTripMetaData();
	}

	/**
	 * Builds a trip from a single fix without a context; tripMetaData is always null at this
	 * point, so the check always creates it, and the first point gets distance 0.
	 */
	public ClientTripData(Location newLocation) {
		if (tripMetaData==null) {
			tripMetaData = new ClientTripMetaData();
		}
		addPoint(new ClientTripPoint(newLocation), true);
	}

	/**
	 * No context is set here; loadLastTrip calls setContext right after.
	 */
	public ClientTripData(TripData td) {
		setTrip(td);
	}

	/**
	 * Tries three sources for the start: the first status change, then the first point, then the
	 * metadata start time. The prompt resource takes the date first and the time second. Any
	 * exception along the way is swallowed and null returned.
	 */
	public String getFormatedDateTimeStart(Context c, int prompt) {
		String returned = null;
		try {
			ArrayList<TripStatusTracking> tscList = getTripStatusChange();
			if (tscList!=null && tscList.size()>0) {
				long start = tscList.get(0).getTs();
				String time = DateTimeUtils.getFormattedTime(c, start);
				String date = DateTimeUtils.getFormattedDate(c, start);
				returned = c.getString(prompt, date, time);
			}
			else if (getPoints()!=null && getPoints().size()!=0) {
				returned = getFormatedDateTimeOfIndex(c, 0, prompt);
			}
			else {
				Long fromTime = getFromTime();
				String time = DateTimeUtils.getFormattedTime(c, fromTime);
				String date = DateTimeUtils.getFormattedDate(c, fromTime);
				returned = c.getString(prompt, date, time);
			}
		} catch (Exception e) {}
		return returned;
	}

	public String getFormatedDateTimeStart(Context c) {
		return getFormatedDateTimeStart(c, R.string.triptrack_formated_started_date_time);
	}

	/**
	 * Uses the last status change whatever its status, then the last point (index -1), then the
	 * metadata end time, and formats it with the same string resource as the start; any failure
	 * gives null.
	 */
	public String getFormatedDateTimeEnd(Context c) {
		String returned = null;
		try {
			TripStatusTracking tst = getLastTripStatus();
			if (tst!=null) {
				long end = tst.getTs();
				String time = DateTimeUtils.getFormattedTime(c, end);
				String date = DateTimeUtils.getFormattedDate(c, end);
				returned = c.getString(R.string.triptrack_formated_started_date_time, date, time);
			}
			else if (getPoints()!=null && getPoints().size()!=0) {
				returned = getFormatedDateTimeOfIndex(c, -1, R.string.triptrack_formated_started_date_time);
			}
			else {
				try {
					String time = DateTimeUtils.getFormattedTime(c, getToTime());
					String date = DateTimeUtils.getFormattedDate(c, getToTime());
					returned = c.getString(R.string.triptrack_formated_started_date_time, date, time);
				} catch (Exception e) {}
			}
		} catch (Exception e) {}
		return returned;
	}

	// A negative index means the last point
	private String getFormatedDateTimeOfIndex(Context c, int idx, int prompt) {
		// A null or empty point list or an out-of-range index throws inside the try and yields
		// null.
		String returned = null;
		try {
			int i = (idx<0?getPoints().size()-1:idx);
			long t = getPoints().get(i).getTime();
			String time = DateTimeUtils.getFormattedTime(c, t);
			String date = DateTimeUtils.getFormattedDate(c, t);
			returned = c.getString(prompt, date, time);
		} catch (Exception e) {}
		return returned;
	}

	/**
	 * Formats getFromTime, which prefers the first status change, with mContext; any exception
	 * gives null.
	 */
	public String getFormatedStartTime() {
		String returned = null;
		try {
			Long t = getFromTime();
			returned = DateTimeUtils.getFormattedTime(mContext, t);
		} catch (Exception e) {}
		return returned;
	}

	/**
	 * Gives only the time of point idx, with a negative idx meaning the last point; the prompt
	 * argument is not read.
	 */
	public String getStringRawTimeOfIndex(Context c, int idx, int prompt) {
		String returned = null;
		try {
			int i = (idx<0?getPoints().size()-1:idx);
			long t = getPoints().get(i).getTime();
			returned = DateTimeUtils.getFormattedTime(mContext, t);
		} catch (Exception e) {}
		return returned;
	}

	/**
	 * Shows a single-choice dialog between sharing with followers and sharing on social networks,
	 * or asks for a pseudo first if the user has none. Social sharing needs a share code, so
	 * without one that row is disabled.
	 */
	public void shareBy(final TriptrackActivity activity) {
		final TripTrackApp app = (TripTrackApp) activity.getApplicationContext();
		if (app.getUser_2().hasPseudo()==false) {
			activity.pseudoRequired();
		}
		else {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					activity);
			String title = activity.getString(R.string.triptrack_share_trip_by);
			builder.setTitle(title);
			String[] choiceList = { activity.getString(R.string.triptrack_share_trip_by_travel_emate), activity.getString(R.string.triptrack_share_trip_by_social_networks) };
			// A share code already present preselects the followers row; otherwise nothing is
			// preselected.
			if (getShareCode()!=null) {
				mSelectedMean = POSITION_SHARE_BY_TRAVEL_EMATE;
			}
			else {
				mSelectedMean = -1;
			}
			builder.setSingleChoiceItems(choiceList, mSelectedMean, new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mSelectedMean = which;
				}
			});
			// Left empty on purpose; onShow swaps in a view click listener so the dialog stays
			// open until a choice goes through.
			builder.setPositiveButton(R.string.triptrack_follower_picker_select,new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.setNegativeButton(R.string.triptrack_follower_picker_cancel,new OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			mShareBySelector = builder.create();
			mShareBySelector.setOnShowListener(new OnShowListener() {
				@Override
				public void onShow(DialogInterface arg0) {
					// The social-network text embeds the share code, so with no code that row is
					// disabled and the followers row is forced.
					if (tripMetaData.getShareCode()==null) {
						mShareBySelector.getListView().getChildAt(POSITION_SHARE_BY_SOCIAL_NETWORKS).setEnabled(false);
						mShareBySelector.getListView().getChildAt(POSITION_SHARE_BY_TRAVEL_EMATE).setSelected(true);
						mSelectedMean = POSITION_SHARE_BY_TRAVEL_EMATE;
					}
					// Replacing the button's own click listener stops AlertDialog's automatic
					// dismiss; dismiss is called below only after a share was dispatched.
					Button bSelectShareMean = mShareBySelector.getButton(AlertDialog.BUTTON_POSITIVE);
					bSelectShareMean.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View arg0) {
							// Nothing picked: a toast, and the dialog stays up.
							if (mSelectedMean==-1) {
								Toast.makeText(mContext, R.string.triptrack_no_selection, Toast.LENGTH_SHORT).show();
							}
							else {
								// When ensurePseudo returns false it has already asked for a
								// pseudo, and the dialog stays open.
								if (ensurePseudo(mContext)) {
									if (mSelectedMean==POSITION_SHARE_BY_TRAVEL_EMATE) {
										shareByTravelEmate(activity);
									}
									else if (mSelectedMean==POSITION_SHARE_BY_SOCIAL_NETWORKS) {
										shareBySocialNetworks(activity);
									}
									mShareBySelector.dismiss();
								}
							}
						}
					});
				}
			});
			mShareBySelector.show();
		}
	}

	/**
	 * Sends the share text, built from a template with the trip's share code and the user's
	 * pseudo, through the system chooser. c must be a TriptrackActivity for the cast.
	 */
	private void shareBySocialNetworks(Context c) {
		TripTrackApp app = (TripTrackApp) c.getApplicationContext();
		String pseudo = app.getUser_2().getPseudo();
		String url = "http://www.trip-site.example/WebContent/index.html?sharecode=" + tripMetaData.getShareCode();
		String shareString = c.getString(R.string.trips_context_menu_share_with_template, url, pseudo);
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_TEXT, shareString);
		sendIntent.setType("text/plain");

		TriptrackActivity t = (TriptrackActivity)c;
		t.startActivity(Intent.createChooser(sendIntent,
				c.getResources().getText(R.string.trips_context_menu_share_with)));
	}

	/**
	 * Loads every stored follower; with none it opens a dialog offering to edit the VIP list,
	 * otherwise the multi-select picker.
	 */
	private void shareByTravelEmate(Context c) {
		ArrayList<DbFollower> followers = DbFollowerDAO.getAll();
		if (followers==null || followers.isEmpty()==true) {
			SimpleDialog.doOpenSimpleDialog(c,DialogAction.EDIT_VIP_LIST,R.string.triptrack_no_vip_title, R.string.triptrack_no_vip_msg, R.string.triptrack_no_vip_add, R.string.triptrack_cancel);
		}
		else {
			openShareWithMultipleFollowerList(c,followers);
		}
	}

	private void openShareWithMultipleFollowerList(Context c,ArrayList<DbFollower> allVips) {

		// Kept in a field so vipListUpdated can close and reopen the picker when the stored list
		// changes.
		mFollowerPicker= new FollowerPicker(c,allVips,false);
		if (followers!=null && followers.size()>0) {
			// Followers already on this trip show as selected, matched by email.
			for (ClientFollower cf:followers) {
				mFollowerPicker.addAlreadySelectedFollower(cf.getEmail());
			}
		}
		mFollowerPicker.setFollowerPickerListener(new FollowerPickerListener() {

			// Each picked follower is added to the trip with the same contacted time, which
			// buildTripLog later turns into a contacted event; an empty pick shows a toast and
			// leaves the picker open.
			@Override
			public void onSelect(FollowerPicker picker, ArrayList<DbFollower> newFollowers) {
				Log.d("triptrack", "in onSelect");
				if (newFollowers!= null && newFollowers.size()>0) {
					if (followers==null) {
						followers = new ArrayList<ClientFollower>();
					}
					long now = new Date().getTime();
					for (DbFollower dbf:newFollowers) {
						ClientFollower cf = new ClientFollower(dbf);
						cf.setTimeOfContacted(now);
						followers.add(cf);
					}
					// Broadcasts through mContext rather than the picker's context.
					notifyFollowerListUpdated(mContext,newFollowers);
					picker.dismiss();
				}
				else {
					Toast.makeText(mContext, R.string.triptrack_no_selection, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onCancel(FollowerPicker picker) {
				Log.d("triptrack", "in onCancel");
				picker.dismiss();
			}
		});
		mFollowerPicker.show();
	}

	/**
	 * Broadcasts the picked emails, adding the trip id only when it is above 0; nothing is sent
	 * for a null or empty list.
	 */
	private void notifyFollowerListUpdated(Context c, ArrayList<DbFollower> followers) {
		Intent i = new Intent();
		if (followers!=null && followers.size()>0) {
			ArrayList<String> emails = new ArrayList<String>();
			for (DbFollower dbf:followers) {
				emails.add(dbf.getEmail());
			}
			i.setAction("com.velrator.triptracker.FOLLOWERS_SELECTED");
			i.putExtra("emails", emails);
			if (getId()!=null && getId().intValue()>0) {
				i.putExtra("tripId", getId());
			}
			c.sendBroadcast(i);
		}
	}

	/**
	 * Blocks only a connected user without a pseudo, after asking that user for one; c is cast to
	 * TriptrackActivity in that case. A disconnected user passes.
	 */
	private boolean ensurePseudo(Context c) {
		TripTrackApp app = (TripTrackApp) c.getApplicationContext();
		boolean hasPseudo = app.getUser_2().hasPseudo();
		if (app.isUserConnected() && hasPseudo==false) {
			TriptrackActivity t = (TriptrackActivity)c;
			t.pseudoRequired();
			return false;
		}
		return true;
	}

	public int getNbPoints() {
		// Counts 0 for a null list as well as an empty one.
		return (points!=null?points.size():0);
	}

	public boolean hasPoints() {
		boolean returned = false;
		try {
			if (points!=null && points.size()!=0) {
				returned = true;
			}
		} catch (	Exception e) {
		}
		return returned;
	}

	public Double getDistance() {
		return tripMetaData.getDistance();
	}

	public void setDistance(Double d) {
		tripMetaData.setDistance(d);
	}

	/**
	 * Null when there are no points or when the index is -1 after resetTrip.
	 */
	public ClientTripPoint getFastestPoint() {
		if (hasPoints() && fastestPointIdx != -1) {
			return points.get(fastestPointIdx);
		}
		return null;
	}

	public String getShareCode() {
		return tripMetaData.getShareCode();
	}

	public void setShareCode(String shareCode) {
		tripMetaData.setShareCode(shareCode);
	}

	public ArrayList<TripLogEvent> getTripLogEvents() {
		return tripLogEvents;
	}

	public void setTripLogEvents(ArrayList<TripLogEvent> tripLogEvents) {
		this.tripLogEvents = tripLogEvents;
	}

	/**
	 * The rebuild flag is cleared only when a list existed.
	 */
	private void resetTripLogs() {
		if (tripLogEvents!=null) {
			tripLogEvents.clear();
			tripLogEvents=null;
			mBuildTripLogComplete  = false;
		}

	}
	
	public void addTripLogEvents(TripLogEvent tripLogEvent, Context c) {

		addTripLogEvents(tripLogEvent, c, false);
	}
	/**
	 * Puts the event at the head of the log. A top-speed event replaces the previous one and may
	 * be muted by the user's speed settings. Unless silent, it then raises a notification,
	 * broadcasts TRIP_LOG_ADDED and plays the sound for the event type; silent adds only touch the
	 * list.
	 */
	public void addTripLogEvents(TripLogEvent tripLogEvent, Context c, boolean silent) {
		if (tripLogEvents==null) {
			tripLogEvents = new ArrayList<TripLogEvent>();
		}
		boolean audioNotifiable = true;
		if (tripLogEvent.getType().equals(Type.LOG_TOP_SPEED)) {
			// Only one top-speed event is kept.
			for (TripLogEvent e:tripLogEvents) {
				if (e.getType().equals(Type.LOG_TOP_SPEED)) {
					// Purge list before considering updating topspeed
					tripLogEvents.remove(e);
					// Leaving the loop right after remove keeps the for-each from stepping on the
					// modified list.
					break;
				}
			}
			TripTrackApp app = (TripTrackApp)c.getApplicationContext();
			// The fastest point comes from the app's current trip, not necessarily this one.
			ClientTripPoint tp = app.getTripData().getFastestPoint();
			UserSettings us = app.getUserSettings();
			if (!us.isSpeedNotif())  {
				audioNotifiable = false;
			}
			else {
				// The sound is muted when the fastest speed is under the threshold: a threshold of
				// 10 with a fastest speed of 8 mutes it, a speed of 12 plays it.
				if (tp!=null && us.getMinimalSpeedNotifInMs() > tp.getSpeed()) {
					audioNotifiable = false;
				}
			}
		}
		// Head insertion keeps the newest event first.
		tripLogEvents.add(0,tripLogEvent);
		if (!silent) {
			tickNotificationBar(c,tripLogEvent);
			if (c!=null) {
				Intent i = new Intent();
				i.setAction("com.velrator.triptracker.TRIP_LOG_ADDED");
			
				c.sendBroadcast(i);
			}
			if (audioNotifiable) {
				AudioHelper.play(c, tripLogEvent.getType());
			}
		}
	}

	/**
	 * Shows a short-lived, auto-cancelling notification for the event, but only when
	 * buildNotificationContent returns content for it. The cancel is posted on a Handler made on
	 * the calling thread, so the caller needs a Looper.
	 */
	private void tickNotificationBar(Context c, TripLogEvent tripLogEvent) {
		TextNotificationContent content = buildNotificationContent(c,tripLogEvent);
		if (content!=null) {
			Intent notificationIntent = new Intent(c, ClientTripData.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(c, 0,
					notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			NotificationCompat.Builder notification = new NotificationCompat.Builder(c)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(content.title)
			.setContentText(content.text)
			.setTicker(content.getTickerString())
			.setContentIntent(pendingIntent);

			Notification note = notification.build();
			note.flags |= Notification.FLAG_AUTO_CANCEL;

			final NotificationManager notificationManager =(NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

			// Pass the Notification to the NotificationManager:

			notificationManager.notify(TEXT_NOTIFICATION, note);

			// do timeout
			Handler h = new Handler();
			// Removes the notification after a delay, so the bar only flashes the event.
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					notificationManager.cancel(TEXT_NOTIFICATION);				
				}
			};
			// 3000 ms for a title alone, 6000 ms when there is body text.
			int duration = 3000;
			if (content.text!=null) {
				duration+=3000;
			}
			h.postDelayed(runnable, duration);
		}
	}

	/**
	 * Maps each event type to a title and an optional text. Follower events prefer the display
	 * name over the email, top speed uses the app's current fastest point in the user's unit, and
	 * weather parses the stored server string. Types not listed, a top-speed event without a
	 * fastest point, weather without data and an image event without an object all give null.
	 */
	private TextNotificationContent buildNotificationContent(Context c, TripLogEvent tripLogEvent) {
		Map<String,String> data = tripLogEvent.getData();
		ArrayList<String> lines = new ArrayList<String>();
		TextNotificationContent textNotificationContent = null;
		TripTrackApp app = (TripTrackApp)c.getApplicationContext();
		switch(tripLogEvent.getType()) {
		case LOG_TRIP_START: {
			textNotificationContent = new TextNotificationContent(c,R.string.triptrack_log_tripstart);
			break;
		}
		case LOG_TRIP_PAUSED: {
			textNotificationContent = new TextNotificationContent(c,R.string.triptrack_log_trippaused);
			break;
		}
		case LOG_TRIP_RESUMED: {
			textNotificationContent = new TextNotificationContent(c,R.string.triptrack_log_tripresumed);
			break;
		}
		case LOG_TRIP_STOPPED: {
			textNotificationContent = new TextNotificationContent(c,R.string.triptrack_log_tripend);
			break;
		}
		case LOG_MSG_POST: {
			textNotificationContent = new TextNotificationContent(c,R.string.triptrack_log_msgpost, data.get(TripLogEvent.POST));
			break;
		}
		case LOG_FOLLOWER_CONTACTED_OK: {
			lines.add(c.getString(R.string.triptrack_log_followerok));
			String sender = null;
			if (data.get(TripLogEvent.DISPLAYNAME)!=null) {
				sender = data.get(TripLogEvent.DISPLAYNAME);
			}
			else {
				sender = data.get(TripLogEvent.EMAIL);
			}
			textNotificationContent = new TextNotificationContent(c,R.string.triptrack_log_followerok, sender);
			break;
		}
		case LOG_FOLLOWER_CONTACTED_ERROR: {
			lines.add(c.getString(R.string.triptrack_log_followererror));
			String follower = null;
			if (data.get(TripLogEvent.DISPLAYNAME)!=null) {
				follower = data.get(TripLogEvent.DISPLAYNAME);
			}
			else {
				follower = data.get(TripLogEvent.EMAIL);
			}
			textNotificationContent = new TextNotificationContent(c,R.string.triptrack_log_followererror, follower);
			break;
		}
		case LOG_TOP_SPEED: {
			ClientTripPoint tp = app.getTripData().getFastestPoint();
			lines.add(c.getString(R.string.triptrack_log_topspeed));
			if (tp!=null) {
				String speedUnit = " "+app.getSpeedUnitString();
				String maxSpeed = ""+ app.getSpeedString(tp.getSpeed().floatValue())+speedUnit;
				textNotificationContent = new TextNotificationContent(c.getString(R.string.triptrack_stats_maxspeed, maxSpeed));
			}
			break;
		}
		case LOG_WEATHER: {
			String serverString = data.get(TripLogEvent.WEATHER);
			if (serverString!=null) {
				WeatherData wd = new WeatherData(serverString);
				String formatedTemp = wd.getFormatedTemperature(c);
				textNotificationContent  = new TextNotificationContent(wd.getDescription()+", "+formatedTemp);
			}
			break;
		}
		case LOG_INBOX_FOLLOWER_FOLLOWING: {
			textNotificationContent = new TextNotificationContent(data.get(TripLogEvent.MSG_MESSAGE));
			break;
		}
		case LOG_INBOX_MESSAGE_RECEIVED: {
			String dn = app.getPersonDisplayName(data.get(TripLogEvent.MSG_SENDER_NAME));
			textNotificationContent  = new TextNotificationContent(c.getString(R.string.triptrack_inbox_follower_says, dn), data.get(TripLogEvent.MSG_MESSAGE));
			break;
		}
		case LOG_INBOX_MESSAGE_SENT: {
			textNotificationContent  = new TextNotificationContent(c, R.string.triptrack_inbox_i_say, data.get(TripLogEvent.MSG_MESSAGE));
			break;
		}
		case LOG_TRIP_IMAGE_POSTED: {
			if (tripLogEvent.getObject()!=null) {
				textNotificationContent = new TextNotificationContent(c,R.string.triptrack_post_image_posted, data.get(TripLogEvent.MSG_MESSAGE));
			}
			break;
		}
		}

		return textNotificationContent;
	}

	public String getLastAddress() {
		return tripMetaData.getLastAddress();
	}

	/**
	 * The date is held only in this object; the address goes to the metadata.
	 */
	public void setLastAddress(String lastAddress, Date date) {

		tripMetaData.setLastAddress(lastAddress);
		mLastAddressDate  = date;
	}

	public Date getLastAddressDate() {
		return mLastAddressDate;
	}

	public int getFastestPointIdx() {
		return fastestPointIdx;
	}

	public void setFastestPointIdx(int fastesPointIdx) {
		this.fastestPointIdx = fastesPointIdx;
	}
	/**
	 * Acts only while the follower picker is open: it closes it and reopens the share flow so the
	 * picker gets the list reloaded from storage. An IllegalArgumentException from dismiss is
	 * logged and ignored.
	 */
	public void vipListUpdated(Activity a) {
		if (mFollowerPicker != null) {
			try {
				mFollowerPicker.dismiss();
			}
			catch(IllegalArgumentException e){
				e.printStackTrace();
				Log.e("triptrack", "Pb dimissing mFollowerPicker dialog");
			}
			mFollowerPicker = null;
			shareByTravelEmate(a);
		}
	}

	public void setSelected(boolean selected) {
		isSelected = selected;
	}

	public boolean isSelected() {
		return isSelected;
	}

	public Boolean getHasBeenSharedTravelEmate() {
		return mHasBeenSharedTravelEmate;
	}

	public void setHasBeenSharedTravelEmate(Boolean hasBeenShared) {
		this.mHasBeenSharedTravelEmate = hasBeenShared;
	}

	public Boolean getHasBeenSharedSocialNetworks() {
		return mHasBeenSharedSocialNetworks;
	}

	public void setHasBeenSharedSocialNetworks(Boolean hasBeenShared) {
		this.mHasBeenSharedSocialNetworks  = hasBeenShared;
	}

	public Boolean hasBeenShared() {
		// True if either flag is TRUE; null flags count as false, and the result itself is never
		// null.
		return Boolean.TRUE.equals(getHasBeenSharedTravelEmate())?true:
			Boolean.TRUE.equals(getHasBeenSharedSocialNetworks())?true:false;
	}

	public void setWeatherData(WeatherData weatherData) {
		mWeatherData = weatherData;
	}

	public WeatherData getWeatherData() {
		return mWeatherData;
	}

	public boolean hasWeatherData() {
		return (mWeatherData!=null);
	}

	/**
	 * Millisecond totals of driving and of breaks, filled by getDriveBreakGlobalDuration.
	 */
	public class DriveBreakGlobalDuration {
		public long breakingDuration;
		public long drivingDuration;
	}


	public Integer getId() {
		return tripMetaData.getId();
	}

	public void setId(Integer id) {
		tripMetaData.setId(id);
	}

	/**
	 * Reading the string is left to the metadata.
	 */
	public void setId(String id) {
		tripMetaData.setId(id);
	}


	public String getTripName() {
		return tripMetaData.getTripName();
	}

	/**
	 * Changing the name refreshes the undated name, which needs mContext when the name is null or
	 * only a date stamp.
	 */
	public void setTripName(String tripName) {
		tripMetaData.setTripName(tripName);
		syncUndatedName();
	}

	public String getFromAddr() {
		return tripMetaData.getFromAddr();
	}

	public void setFromAddr(String fromAddr) {
		tripMetaData.setFromAddr(fromAddr);
	}

	public String getToAddr() {
		return tripMetaData.getToAddr();
	}

	public void setToAddr(String toAddr) {
		tripMetaData.setToAddr(toAddr);
	}

	public Long getFromTime() {
		// The first status change wins over the stored start time when there is one.
		return hasTripStatusChange()?mTripStatusChange.get(0).getTs():tripMetaData.getFromTime();
	}

	public void setFromTime(Long fromTime) {
		tripMetaData.setFromTime(fromTime);
	}

	public Long getToTime() {
		return tripMetaData.getToTime();
	}

	public void setToTime(Long toTime) {
		tripMetaData.setToTime(toTime);
	}

	/**
	 * Same field as getFastestPointIdx.
	 */
	public int getFastedPointIdx() {
		return fastestPointIdx;
	}

	public void setFastedPointIdx(int fastesPointIdx) {
		this.fastestPointIdx = fastesPointIdx;
	}

	public ArrayList<ClientInboxMessage> getInboxMessages() {
		return inboxMessages;
	}

	public ArrayList<ClientTripPoint> getPoints() {
		return points;
	}

	/**
	 * Replaces the points and rescans them for the fastest: each point that fasterThan reports
	 * faster than the current best takes over, the first comparison being against null. A null or
	 * empty list leaves index 0.
	 */
	public void setPoints(ArrayList<ClientTripPoint> points) {
		this.points = points;
		fastestPointIdx  = 0;
		if (points!=null) {
			int i=0;
			ClientTripPoint fastestPoint = null;
			for (ClientTripPoint ctp:points) {
				if (ctp.fasterThan(fastestPoint)) {
					fastestPoint = ctp;
					fastestPointIdx = i;
				}
				i++;
			}
		}
	}

	public void setFollowers(ArrayList<ClientFollower> followers) {
		this.followers = followers;
	}

	public Double getFromLat() {
		return tripMetaData.getFromLat();
	}

	public void setFromLat(Double fromLat) {
		tripMetaData.setFromLat(fromLat);
	}

	public Double getFromLng() {
		return tripMetaData.getFromLng();
	}

	public void setFromLng(Double fromLng) {
		tripMetaData.setFromLng(fromLng);
	}

	public Double getToLat() {
		return tripMetaData.getToLat();
	}

	public void setToLat(Double toLat) {
		tripMetaData.setToLat(toLat);
	}

	public Double getToLng() {
		return tripMetaData.getToLng();
	}

	public void setToLng(Double toLng) {
		tripMetaData.setToLng(toLng);
	}

	public String getStatus() {
		return tripMetaData.getStatus();
	}

	public void setStatus(String status) {
		tripMetaData.setStatus(status);
	}

	/**
	 * Appends a point and returns true when it becomes the fastest. The first point on a null list
	 * sets the start time to the current clock time, not the point's, plus distance 0 and the
	 * start position. Every call moves the stored end time to now. Null points are refused with
	 * false.
	 */
	public boolean addPoint(ClientTripPoint tripPoint, boolean workoutDistance) {
		if (tripPoint==null) {
			return false;
		}
		long t = new Date().getTime();
		if (points==null) {
			points = new ArrayList<ClientTripPoint>();
			setFromTime(t);
			setDistance(0.0);
			setFromLat(tripPoint.getLat());
			setFromLng(tripPoint.getLng());
		}
		tripMetaData.setToTime(t);
		points.add(tripPoint);
		int nbPoints = points.size();
		if (nbPoints == 1) {
			// The first point starts the running distance at 0.
			tripPoint.setDistanceAt(0d);
		}
		else {
			if (workoutDistance) {
				// Adds the leg to the trip total and stamps the point with that total. Average
				// speed is distance over whole seconds since the start: 1500 after 300500 ms gives
				// 1500 / 300 = 5.0. Within the first second the divisor is 0 and the double
				// division gives infinity.
				ClientTripPoint previousPoint = points.get(nbPoints-2);
				float delta = DistanceHelper.calculateDistance(tripPoint.getLat(), tripPoint.getLng(), previousPoint.getLat(), previousPoint.getLng());
				tripMetaData.addDistance(delta);
				tripPoint.setDistanceAt(tripMetaData.getDistance());
				double av = getDistance()/((t-getFromTime())/1000);
				setAverageSpeed(av);
			}
			else {
				// The stored total is left alone; only the point's own running distance is derived
				// from the previous point's.
				ClientTripPoint previousPoint = points.get(nbPoints-2);
				float delta =  DistanceHelper.calculateDistance(tripPoint.getLat(), tripPoint.getLng(), previousPoint.getLat(), previousPoint.getLng());
				tripPoint.setDistanceAt(previousPoint.getDistanceAt() + delta);
			}
		}
		boolean newFastest = false;
		// After resetTrip the first point added is the fastest by default.
		if (fastestPointIdx==-1) {
			fastestPointIdx = 0;
			newFastest = true;
		}
		else if (tripPoint.fasterThan(points.get(fastestPointIdx))) {
			fastestPointIdx = points.size()-1;
			newFastest = true;
		}
		return newFastest;
	}

	public void setAverageSpeed(double av) {
		mAverageSpeed = av;
	}
	public Double getAverageSpeed() {
		return mAverageSpeed;
	}
	public ClientTripPoint getLastLocation() {
		ClientTripPoint point = null;
		if (hasPoints()) {
			int n = points.size();
			point = points.get(n-1);
		}
		return point;
	}
	public ClientTripPoint getFirstLocation() {
		return (hasPoints()?points.get(0):null);
	}

	/**
	 * Empties the trip for reuse: the metadata is reset in place, the lists are cleared and
	 * nulled, and the counters go back to their start values. Weather data, the cached name, the
	 * context, the average speed, the last address date and the URL-parse flag are kept.
	 */
	public void resetTrip() {
		tripMetaData.resetTrip();
		if (inboxMessages!=null) {
			inboxMessages.clear();
			inboxMessages = null;
		}
		if (followers!=null) {
			followers.clear();
			followers = null;
		}
		if (points!=null) {
			points.clear();
			points=null;
		}
		if (tripLogEvents != null) {
			tripLogEvents.clear();
			tripLogEvents=null;
			mBuildTripLogComplete  = false;
		}

		fastestPointIdx = -1;
		mHasBeenSharedTravelEmate = null;
		mHasBeenSharedSocialNetworks = null;
		isSelected = false;
		lastProcessedMessageIdx = 0;
		mNbPostedImages=0;
		mWeatherDataRequested=false;
		mTripStatusChange=null;
		mLastAutoWeatherTimestamp=0;
		replayFromIndex = -1;
	}

	/**
	 * Rebuilds this trip from a server or file TripData, replacing the metadata with a copy.
	 * Points are replayed through addPoint; messages and followers are appended; the status list
	 * is taken as it is.
	 */
	public void setTrip(TripData tripData) {
		tripMetaData = new ClientTripMetaData(tripData.getTripMetaData());
		if (tripData.hasPoints()) {
			// Creating the list before the replay keeps addPoint from overwriting the stored start
			// time and distance with fresh values.
			if (points==null) {
				points = new ArrayList<ClientTripPoint>();
			}
			boolean workoutDistance = true;
			// A stored distance is kept as the total, so the replay only fills each point's
			// running distance.
			if (tripMetaData.hasDistance()) {
				workoutDistance = false;
			}
			for (TripPoint tp:tripData.getPoints()) {
				addPoint(new ClientTripPoint(tp), workoutDistance);
			}
		}

		ArrayList<InboxMessage> messages  = tripData.getInboxMessages();
		if (messages != null) {
			for (InboxMessage m:messages) {
				// Messages from outside get -1 as their client message id.
				ClientInboxMessage cim = new ClientInboxMessage(m,-1L);
				addInboxMessage(cim);
			}
		}
		ArrayList<Follower> followers = tripData.getFollowers();
		if (followers != null) {
			for (Follower f:followers) {
				ClientFollower cf = new ClientFollower(f);
				addFollower(cf);
			}
		}
		mTripStatusChange = tripData.getTripStatusTracking();
	}

	public void addFollower(ClientFollower follower) {
		if (followers==null) {
			followers = new ArrayList<ClientFollower>();
		}
		followers.add(follower);
	}

	public void setInboxMessages(ArrayList<ClientInboxMessage> inboxMessages) {
		this.inboxMessages = inboxMessages;
	}

	public void addInboxMessage(ClientInboxMessage inboxMessage) {
		if (inboxMessages==null) {
			inboxMessages = new ArrayList<ClientInboxMessage>();
		}
		inboxMessages.add(inboxMessage);
	}

	public ArrayList<ClientFollower> getFollowers() {
		return followers;
	}

	public String toJson() {
		return JsonHelper.toJson(this);
	}

	/**
	 * Writes the trip to a JSON file on an AsyncTask; the result reaches onResponse on the UI
	 * thread.
	 */
	public void toJsonFile(Context c, String dynamicPart, OnResponse onResponse) {
		ToJsonFileReq req = new ToJsonFileReq();
		req.setContext(c);
		req.setTripData(this);
		req.setDynamicPart(dynamicPart);
		req.setOnResponse(onResponse);
		new ToJsonFileTask().execute(req);
	}

	/**
	 * Same pattern for KML, through ToKmlFileTask.
	 */
	public void toKmlFile(Context c, OnResponse onResponse) {
		ToKmlFileReq req = new ToKmlFileReq();
		req.setContext(c);
		req.setTripData(this);
		req.setOnResponse(onResponse);
		new ToKmlFileTask().execute(req);
	}

	public static String localStoreLastTrip(Context c, ClientTripData clientTripData) {
		return localStoreLastTrip(c, clientTripData, null);
	}
	/**
	 * Writes the trip as JSON to the local trip folder and returns the file's path, or null when
	 * the trip is null, has no points, or the write fails. A missing status is set to finished on
	 * the trip itself before writing, and a null dynamicPart becomes "last" inside the filename
	 * template. An existing file is overwritten.
	 */
	public static String localStoreLastTrip(Context c, ClientTripData clientTripData, String dynamicPart) {
		String returned = null;
		if (clientTripData!=null && clientTripData.hasPoints()) {
			if (clientTripData.getStatus()==null) {
				clientTripData.setStatus(Status.finished.toString());
			}
			if (dynamicPart == null) {
				dynamicPart = "last";
			}
			File dir = new File(Const.APP_LOCAL_STORAGE_FOLDER + Const.LAST_TRIP_LOCAL_STORAGE_FOLDER);
			if(!dir.exists()) {
				dir.mkdirs();
			}
			final String fileName = String.format(Const.LAST_TRIP_LOCAL_STORAGE_FILENAME, dynamicPart);
			File myFile = new File(dir,fileName);
			try {
				myFile.createNewFile();
				FileOutputStream fOut = new FileOutputStream(myFile);
				OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut);

				myOutWriter.append(JsonHelper.toJson(clientTripData));
				myOutWriter.close();
				fOut.close();
			}
			catch(IOException e) {
				e.printStackTrace();
				return returned;
			}
			returned = Const.APP_LOCAL_STORAGE_FOLDER + Const.LAST_TRIP_LOCAL_STORAGE_FOLDER + fileName;

		}
		return returned;
	}

	/**
	 * Reads the path saved in the user settings and parses the file as a TripData, then rebuilds a
	 * ClientTripData from it. Any exception, such as a missing file, is printed and null returned.
	 */
	public static ClientTripData loadLastTrip(TripTrackApp app) {
		ClientTripData clientTripData = null;
		try {
			String lastTripFilePath = app.getUserSettings().getLastTripFilename();
			if (lastTripFilePath!=null) {
				File jsonFile = new File(lastTripFilePath);
				FileInputStream fIn = new FileInputStream(jsonFile);
				BufferedReader myReader = new BufferedReader(
						new InputStreamReader(fIn));
				String aDataRow = "";
				String aBuffer = "";
				while ((aDataRow = myReader.readLine()) != null) {
					aBuffer += aDataRow + "\n";
				}
				myReader.close();
				TripData td = JsonHelper.fromJson(aBuffer, TripData.class);
				clientTripData = new ClientTripData(td);
				// The application context is what getTripImageUrls later casts mContext to.
				clientTripData.setContext(app);
				// The replay in setTrip moved the end time to now, so the stored one is put back.
				clientTripData.setToTime(td.getTripMetaData().getToTime());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return clientTripData;
	}

	public int getLastProcessedMessageIdx() {
		return lastProcessedMessageIdx;
	}

	public void setLastProcessedMessageIdx(int lastProcessedMessageIdx) {
		this.lastProcessedMessageIdx = lastProcessedMessageIdx;
	}

	/**
	 * Only announces the change; receivers read new messages from newMessagesFromIndex onward.
	 */
	public void processInboxMessages(Context c) {
		Intent i = new Intent();
		i.setAction("com.velrator.triptracker.IA_INBOX_CHANGED");
		i.putExtra("newMessagesFromIndex", getLastProcessedMessageIdx());
		c.sendBroadcast(i);

	}

	/**
	 * Carries the inputs of a JSON save into ToJsonFileTask.
	 */
	private class ToJsonFileReq {
		private Context mContext;
		private ClientTripData mTripData;
		private OnResponse mOnResponse;
		private String mDynamicPart;

		public ClientTripData getTripData() {
			return mTripData;
		}
		public void setTripData(ClientTripData tripData) {
			mTripData  = tripData;
		}
		public Context getContext() {
			return mContext;
		}
		public void setContext(Context mContext) {
			this.mContext = mContext;
		}

		public OnResponse getOnResponse() {
			return mOnResponse;
		}
		public void setOnResponse(OnResponse onResponse) {
			this.mOnResponse = onResponse;
		}
		public String getDynamicPart() {
			return mDynamicPart;
		}
		public void setDynamicPart(String mDynamicPart) {
			this.mDynamicPart = mDynamicPart;
		}

	}

	/**
	 * Reuses the request's trip data field and adds the outcome. Its own mOnResponse shadows the
	 * parent's, and the overridden accessors make both get and set use this one.
	 */
	private class ToJsonFileRes extends ToJsonFileReq {
		private Boolean mSuccess;
		private OnResponse mOnResponse;
		private String mDestinationFile;

		public Boolean isSuccess() {
			return mSuccess;
		}
		public void setSuccess(Boolean isSuccess) {
			this.mSuccess = isSuccess;
		}
		@Override
		public OnResponse getOnResponse() {
			return mOnResponse;
		}
		@Override
		public void setOnResponse(OnResponse onResponse) {
			this.mOnResponse = onResponse;
		}
		public void setDestinationFile(String destinationFile) {
			mDestinationFile  = destinationFile;
		}
		public String getDestinationFile() {
			return mDestinationFile;
		}
	}

	/**
	 * Runs localStoreLastTrip off the UI thread and reports back in onPostExecute.
	 */
	private class ToJsonFileTask extends AsyncTask<ToJsonFileReq, Void, ToJsonFileRes> {
		@Override
		protected ToJsonFileRes doInBackground(ToJsonFileReq... arg0) {
			ToJsonFileRes res = new ToJsonFileRes();
			ToJsonFileReq req = arg0[0];
			ClientTripData td = req.getTripData();
			res.setTripData(td);
			// The callback must be copied over for onPostExecute to find it.
			res.setOnResponse(req.getOnResponse());
			try {
				String destinationFile = localStoreLastTrip(req.getContext(), req.getTripData(),req.getDynamicPart());
				// A null path counts as failure.
				res.setSuccess(destinationFile!=null);
				res.setDestinationFile(destinationFile);

			} catch (Exception e) {
				e.printStackTrace();
				res.setSuccess(false);
			}
			return res;
		}

		/**
		 * Runs on the UI thread; with no callback the outcome is dropped.
		 */
		@Override
		protected void onPostExecute(ToJsonFileRes res) {
			OnResponse onResponse = res.getOnResponse();
			if (onResponse!=null) {
				if (res.isSuccess()) {
					onResponse.onSuccess(res.getTripData(), res.getDestinationFile());
				}
				else {
					onResponse.onFailure(res.getTripData());
				}
			}
		}
	}

	/**
	 * Callback for the file saves; onSuccess gets the written path.
	 */
	public interface OnResponse {
		abstract void onSuccess(ClientTripData td, String destinationFile);
		abstract void onFailure(ClientTripData td);
	}

	/**
	 * Drops bitmaps held by messages and by image log events to free memory. Both resets make
	 * later calls reload: the next inbox broadcast starts again at 0, and the next buildTripLog
	 * rebuilds the image events.
	 */
	public void freeHeavyDisplayResources() {
		if (hasMessages())  {
			// Also force the post to re-process messages to drop heavy resources 
			lastProcessedMessageIdx = 0;
			// Walks every message.
			for (ClientInboxMessage cim:inboxMessages) {
				if (cim.getBitmap()!=null) {
					cim.setBitmap(null);
				}
			}
		}
		if (hasLogs()) {
			for (TripLogEvent tle:tripLogEvents) {
				if (tle.getType().equals(TripLogEvent.Type.LOG_TRIP_IMAGE_POSTED)) {
					ClientImageUploadResponse o = (ClientImageUploadResponse)tle.getObject();
					if (o!=null) {
						o.setBitmap(null);
						mBuildTripLogComplete = false;
					}
				}
			}
		}
	}

	/**
	 * Linear scan that returns the first match or null.
	 */
	public ClientInboxMessage getInboxMessageFromClientMessageId(Long clientMessageId) {
		ClientInboxMessage returned = null;
		if (inboxMessages!=null) {
			for (ClientInboxMessage cim:inboxMessages) {
				if (cim.getClientMessageId()==clientMessageId) {
					returned = cim;
					break;
				}
			}
		}
		return returned;
	}

	public Integer getInboxSize() {
		return (inboxMessages!=null)?inboxMessages.size():0;
	}
	public int getReplayFromIndex() {
		return replayFromIndex;
	}

	public void setReplayFromIndex(int minDistanceIndex) {
		this.replayFromIndex = minDistanceIndex;
	}

	/**
	 * True when the average speed is above the speed of the last point.
	 */
	public boolean isSlowingDown() {
		return (hasPoints() && getAverageSpeed()>getLastLocation().getSpeed().floatValue());
	}

	public void setNbPostedImages(int nb) {
		mNbPostedImages=nb;
	}
	public int getNbPostedImages() {
		return mNbPostedImages;
	}
	
	public void incrementNbPostedImages() {
		mNbPostedImages++;
	}
	/**
	 * The limit comes from the app.
	 */
	public boolean isNbMaxPostedImagesReached(Context c) {
		TripTrackApp app = (TripTrackApp) c.getApplicationContext();
		return mNbPostedImages>= app.getNbMaxImagesPerTrip();
	}

	public boolean hasMessages() {
		return (inboxMessages != null  && inboxMessages.size()>0);
	}

	/**
	 * Rebuilds the log from the trip's data and returns false while some image bitmap is still
	 * loading. It does nothing once a complete build is recorded, and requires points. Status must
	 * be the name of a Status value, since valueOf throws otherwise. Events are collected, sorted
	 * oldest first, then added silently at the head, so the log ends newest first.
	 */
	public boolean buildTripLog(Context c) {
		boolean allOk  = true;
		if (mBuildTripLogComplete) {
			return allOk;
		}
		resetTripLogs();
		if (hasPoints()) {
			Vector<TripLogEvent> events = new Vector<TripLogEvent>();

			// The start time comes from the first status change, else from the first point.
			if (hasTripStatusChange()) {
				events.add(new TripLogEvent(Type.LOG_TRIP_START, new Date(mTripStatusChange.get(0).getTs()), null)); 
			}
			else {
				events.add(new TripLogEvent(Type.LOG_TRIP_START, new Date(getFirstLocation().getTime()), null)); 
			}
			if (Status.finished.equals(Status.valueOf(getStatus()))) {
				if (hasTripStatusChange()) {
					events.add(new TripLogEvent(Type.LOG_TRIP_STOPPED, new Date(getLastTripStatus().getTs()), null)); 
				}
				else {
					events.add(new TripLogEvent(Type.LOG_TRIP_STOPPED, new Date(getLastLocation().getTime()), null)); 
				}
			}

			// Only one top-speed event, dated at the fastest point.
			if (getFastestPoint()!=null) {
				HashMap<String,String> map  = new HashMap<String,String>();
				map.put(TripLogEvent.TOP_SPEED, Float.valueOf(getFastestSpeed()).toString());
				events.add(new TripLogEvent(Type.LOG_TOP_SPEED, new Date(getFastestPoint().getTime()), map));
			}
			// Each weather point gives a weather event holding the point's message.
			for (ClientTripPoint ctp:getPoints()) {
				if (ctp.getType().equals(TripPointType.WEATHER_POINT)) {
					Map<String,String> map = new HashMap<String,String>();
					map.put(TripLogEvent.WEATHER, ctp.getMsg());
					events.add(new TripLogEvent(Type.LOG_WEATHER, new Date(ctp.getTime()), map));
				}
			}
			HashMap<String, String> msgData;
			if (getInboxMessages()!=null) {
				for (ClientInboxMessage cim:getInboxMessages()) {
					Log.d("triptrack", "Message type="+cim.getType());
					switch(cim.getType()) {
					case FOLLOWER_NOW_FOLLOWING: {
						msgData = new HashMap<String, String>();
						String senderName = emailLookup(c, cim.getSender());
						String msg  = cim.getMessage();
						// The message may be JSON whose type names a string resource taking the
						// sender name; if parsing or the lookup fails, getIdentifier gives 0 or
						// getString throws, and the raw text is kept.
						try {
							ParametrizedInboxMessage pim = JsonHelper.fromJson(msg, ParametrizedInboxMessage.class);
							int res  = getStringResourceByName(c,pim.getType());
							msg = c.getString(res, senderName);
						} catch (Exception e) {
						}
						msgData.put(TripLogEvent.MSG_SENDER_NAME,emailLookup(c, cim.getSender()));
						msgData.put(TripLogEvent.MSG_POSTTIME,""+cim.getPostTime());
						msgData.put(TripLogEvent.MSG_SENDER_EMAIL,cim.getSender());
						msgData.put(TripLogEvent.MSG_MESSAGE,msg);
						TripLogEvent tle = new TripLogEvent(Type.LOG_INBOX_FOLLOWER_FOLLOWING, new Date(cim.getPostTime()), msgData);
						tle.setObject(cim);
						events.add(tle);
						break;
					}
					case MSG_FOLLOWER_TO_MOBILE:{
						msgData = new HashMap<String, String>();
						msgData.put(TripLogEvent.MSG_SENDER_NAME,emailLookup(c, cim.getSender()));
						msgData.put(TripLogEvent.MSG_POSTTIME,""+cim.getPostTime());
						msgData.put(TripLogEvent.MSG_MESSAGE,cim.getMessage());
						msgData.put(TripLogEvent.MSG_SENDER_EMAIL,cim.getSender());
						TripLogEvent tle = new TripLogEvent(Type.LOG_INBOX_MESSAGE_RECEIVED, new Date(cim.getPostTime()), msgData);
						tle.setObject(cim);
						events.add(tle);
						break;
					}
					case MSG_MOBILE_TO_FOLLOWERS:{
						msgData = new HashMap<String, String>();
						msgData.put(TripLogEvent.MSG_POSTTIME,""+cim.getPostTime());
						msgData.put(TripLogEvent.MSG_MESSAGE,cim.getMessage());
						TripLogEvent tle = new TripLogEvent(Type.LOG_INBOX_MESSAGE_SENT, new Date(cim.getPostTime()), msgData);
						events.add(tle);
						break;
					}
					case MSG_TRIP_IMAGE: {
						msgData = new HashMap<String,String>();
						PostTripImage pti = JsonHelper.fromJson(cim.getMessage(), PostTripImage.class);
						Bitmap b  = cim.getBitmap();
						// A missing bitmap starts a load and marks the build incomplete, so the
						// flag stays false and the next call rebuilds; the event is still added,
						// without a bitmap for now.
						if (b==null) {
							cim.loadBitmap(c);
							allOk  = false;
						}
						ClientImageUploadResponse clientImageUploadResponse = new ClientImageUploadResponse();
						clientImageUploadResponse.setBitmap(b);
						clientImageUploadResponse.setUrl(pti.getImageUrl());
						msgData.put(TripLogEvent.MSG_MESSAGE,pti.getMessage());
						TripLogEvent tle = new TripLogEvent(Type.LOG_TRIP_IMAGE_POSTED,  new Date(cim.getPostTime()), msgData);
						tle.setObject(clientImageUploadResponse);
						events.add(tle);
						break;
					}
					default:
						Log.w("triptrack", "Unhandled message type in logs");
						break;
					}
				}
			}
			// Only followers with an email and a contacted time above 0 give an event, and only
			// when the app has a follower group.
			if (followers!=null && followers.size()>0) {
				FollowerGroup fg = ((TripTrackApp)c.getApplicationContext()).getFollowers();
				if (fg !=null) {
					for (ClientFollower cf:followers) {
						if (cf.getEmail()!=null && cf.getTimeOfContacted()!=null && cf.getTimeOfContacted()>0) {
							Map<String,String> followerData =  new HashMap<String,String>();
							String dn = fg.getDisplayNameFromAddress(cf.getEmail());
							followerData.put(TripLogEvent.DISPLAYNAME, dn);
							followerData.put(TripLogEvent.EMAIL, cf.getEmail());
							TripLogEvent tle = new TripLogEvent(Type.LOG_FOLLOWER_CONTACTED_OK, new Date(cf.getTimeOfContacted()), followerData);
							events.add(tle);
						}
					}
				}
			}
			if (hasTripStatusChange()) {
				int i = 0;
				// Each pause gives a paused event; a start after entry 0 gives a resumed event,
				// since entry 0 is already the trip start.
				for (TripStatusTracking tst:mTripStatusChange) {
					if (tst.getStatus().equals(Status.paused.toString())) {
						events.add(new TripLogEvent(Type.LOG_TRIP_PAUSED, new Date(tst.getTs()), null));
					}
					else if (tst.getStatus().equals(Status.started.toString()) && i > 0) {
						events.add(new TripLogEvent(Type.LOG_TRIP_RESUMED, new Date(tst.getTs()), null));
					}
					i++;
				}
			}
			
			Collections.sort(events, new Comparator<TripLogEvent>() {
				@Override
				public int compare(TripLogEvent o1, TripLogEvent o2) {
					return (o1.getDate().after(o2.getDate()))?1:-1;
				}
			});
			for (TripLogEvent tle:events) {
				addTripLogEvents(tle,c, true);
			}
		}
		mBuildTripLogComplete  = allOk;
		return allOk;
	}

	/**
	 * Null gives null; otherwise the phonebook name, or the email itself when there is none.
	 */
	private String emailLookup(Context c, String email) {
		String dn = null;
		if (email == null) {
			// Ok, do nothing
		}
		else {
			dn = PhonebookHelper.emailLookup(c, email);
			if (dn == null) {
				dn = email;
			}
		}
		return dn;
	}

	/**
	 * getIdentifier returns 0 when no string has that name.
	 */
	private int getStringResourceByName(Context c,String aString) {
		String packageName = c.getPackageName();
		return c.getResources().getIdentifier(aString, "string",packageName);
	}

	public boolean hasLogs() {
		return tripLogEvents !=null && tripLogEvents.size()>0;
	}

	public boolean isWeatherDataRequested() {
		return mWeatherDataRequested;
	}

	public void setWeatherDataRequested(boolean weatherDataRequested) {
		this.mWeatherDataRequested = weatherDataRequested;
	}

	// Ignoring stops and paused states
	private long getTripDurationInMsAlgo0() {
		// First-to-last point time; 0 with no points or a single point.
		long returned  = 0L;
		if (hasPoints()) {
			returned  = getLastLocation().getTime() - getFirstLocation().getTime();
		}
		return returned;
	}

	/**
	 * Scans backwards for the last started entry; if the list exists but has none, it logs and
	 * shows a debug toast. It returns null then, or when there is no list.
	 */
	public Date getLastStartOrResumeDate() {
		if (mTripStatusChange != null) {
			for (int idx = mTripStatusChange.size()-1; idx >= 0; idx--) {
				if (mTripStatusChange.get(idx).getStatus().equals(Status.started.toString())) {
					return new Date(mTripStatusChange.get(idx).getTs());
				}
			}
			Log.e("triptrack", "No starting state found in a tarted trip!");
			DebugToast.makeAndShow(mContext, "No starting state found in a tarted trip!", Toast.LENGTH_SHORT);
		}
		return null;
	}

	/**
	 * Span from the first status change to the last one for a finished trip, or to now otherwise;
	 * pauses are not subtracted. It expects at least one entry, returns 0 when the list is null,
	 * and also returns 0 when the metadata status is null.
	 */
	public long getCurrentTripDurationInMs() {
		long returned  = 0L;
		if (mTripStatusChange == null) {
			Log.w("triptrack", "null value for mTripStatusChange");
			DebugToast.makeAndShow(mContext, "null value for mTripStatusChange", Toast.LENGTH_SHORT);
		}
		else {
			if (tripMetaData !=null && tripMetaData.getStatus()!=null) {
				if (tripMetaData.getStatus().equals(Status.finished.toString())) {
					returned  = getLastTripStatus().getTs() - mTripStatusChange.get(0).getTs();
				}
				else {
					Date now = new Date();
					returned = now.getTime() - mTripStatusChange.get(0).getTs();
				}
			}
		}
		return returned;
	}
	/**
	 * The entry keeps the index of the latest point, or -1 when there are no points;
	 * isRestartPoint matches on that index.
	 */
	public void addTripStatusChange(Status status, Date when) {
		if (mTripStatusChange == null) {
			mTripStatusChange  = new ArrayList<TripStatusTracking>();
		}
		int idx = getNbPoints() - 1;
		mTripStatusChange.add(new TripStatusTracking(status.toString(), when, idx));
	}
	public ArrayList<TripStatusTracking> getTripStatusChange() {
		return mTripStatusChange;
	}

	public void setTripStatusChange(ArrayList<TripStatusTracking> tripStatusChange) {
		mTripStatusChange = tripStatusChange;
	}

	/**
	 * Breaks and driving together.
	 */
	public long getTotalTripDuration(boolean live) {
		DriveBreakGlobalDuration a = getDriveBreakGlobalDuration(live);
		return a.breakingDuration + a.drivingDuration;
	}

	/**
	 * Splits the trip's time into driving and breaks by walking the status list. The gap before
	 * each entry is charged by that entry: a start ends a break, a pause ends driving, and a
	 * finish charges what was running. For started at 0, paused at 600000, started at 900000 and
	 * finished at 1500000, driving is 600000 + 600000 and breaks are 300000.
	 */
	public DriveBreakGlobalDuration getDriveBreakGlobalDuration(boolean live) {
		DriveBreakGlobalDuration returned = new DriveBreakGlobalDuration();
		if (hasTripStatusChange()) {
			TripStatusTracking lastEvent = mTripStatusChange.get(0);
			boolean tracking = false;
			long inDrive = 0L; // In ms
			long inBreak = 0L; // In ms
			for (TripStatusTracking tsc:mTripStatusChange) {
				long delta = tsc.getTs() -lastEvent.getTs();
				if (tsc.getStatus().equals(Status.started.toString())) {
					tracking = true;
					inBreak += delta;
				}
				else if (tsc.getStatus().equals(Status.paused.toString())) {
					tracking = false;
					inDrive += delta;
				}
				else if (tsc.getStatus().equals(Status.finished.toString())) {
					if (tracking) {
						inDrive += delta;
					}
					else {
						inBreak += delta;
					}
					tracking = false;
				}
				lastEvent = tsc;
			}
			Date now = new Date();
			// Assuming, tracking at this point can neither be started or finished 
			if (live) {
				// In live mode the time since the last entry goes to the running state; for a
				// finished trip that is a break.
				if (tracking) {
					inDrive += now.getTime()-lastEvent.getTs();
				}
				else {
					inBreak += now.getTime() - lastEvent.getTs();
				}
			}
			returned.breakingDuration = inBreak;
			returned.drivingDuration  = inDrive;
		}
		else {
			// Without a status list everything counts as driving: first-to-last point time, or the
			// compatibility duration when that is 0.
			returned.breakingDuration = 0L;
			long tmp  = getTripDurationInMsAlgo0();
			if (tmp != 0L) {
				returned.drivingDuration= tmp; 
			}
			else {
				// Fallback for trips without status tracking
				returned.drivingDuration = getCompatibilityTripDuration(live);
			}
		}
		return returned;
	}

	/**
	 * Forces the metadata status to finished, which must not be null. If the status list ends with
	 * anything else, a finished entry is added at the last point's time and index; with no points
	 * it is only logged.
	 */
	public void ensureFinished() {
		if (!tripMetaData.getStatus().equals(Status.finished.toString())) {
			tripMetaData.setStatus(Status.finished.toString());
			Log.w("triptrack", "Expecting tripMetaData to be finished, but is not ("+tripMetaData.getStatus()+")- id="+tripMetaData.getId());
		}
		if (hasTripStatusChange()) {
			int size = mTripStatusChange.size();
			if (!mTripStatusChange.get(size-1).getStatus().equals(Status.finished.toString())) {
				Log.e("triptrack", "Forcing ending because this strip has not stopped properly - id="+tripMetaData.getId());
				Long toTime = null;
				try {
					toTime = getPoints().get(getPoints().size()-1).getTime();
				} catch (Exception e) {}
				if (toTime !=null) {
					int idx  = getNbPoints() - 1;
					mTripStatusChange.add(new TripStatusTracking(Status.finished.toString(), new Date(toTime), idx));
					Log.w("triptrack", "Using last point timestamp instead - id="+tripMetaData.getId());
				}
				else {
					Log.e("triptrack", "No usable timestamp - id="+tripMetaData.getId());
				}
			}
		}
	}

	public void addTripStatusChange(Status status, Long when) {
		if (mTripStatusChange == null) {
			mTripStatusChange = new ArrayList<TripStatusTracking>();
		}
		int idx = getNbPoints() - 1;
		mTripStatusChange.add(new TripStatusTracking(status.toString(), when, idx));
	}

	/**
	 * Buckets the points into time samples for the speed chart and returns null below 3 points or
	 * with a zero duration. With 45 points and a target of 100 there are min(15, 100) = 15
	 * samples; a 900000 ms trip then gives 60000 ms per sample. Legs are skipped around restarts,
	 * then empty samples inside driving periods are filled with a straight ramp.
	 */
	public SpeedStatsForChartLine getSpeedStats(int targetedSampleNb, boolean live) {
		SpeedStatsForChartLine returned = null;
		if (getNbPoints()>=NB_MIN_POINTS_FOR_LINE_CHART) {
			long tripDuration = getCompatibilityTripDuration(live);
			long fromTime = getComptabilityFromTime();

			if (tripDuration > 0) {
				int nbPoints = getNbPoints();
				int samplesNb = Math.min(nbPoints/3, targetedSampleNb);
				long sampleDuration = tripDuration/samplesNb;

				returned = new SpeedStatsForChartLine(sampleDuration, fromTime, tripDuration);
				// lastPoint moves on every iteration, so each leg is measured from the point just
				// before, skipped or not.
				ClientTripPoint lastPoint = getPoints().get(0);
				boolean discardNext = false;
				for (int i = 0; i < nbPoints; i++) {
					ClientTripPoint ctp = getPoints().get(i);
					float d = 0f;
					if (discardNext==false) {
						// A restart point and the point after it add no entry, which keeps the
						// jump over a pause out of distance and speed.
						if (isRestartPoint(i)==false) {
							d += DistanceHelper.calculateDistance(lastPoint.getLat(), lastPoint.getLng(), ctp.getLat(), ctp.getLng());
							returned.addEntry(ctp.getTime(), d, ctp.getSpeed());
							returned.addDrivingDuration(ctp.getTime() - lastPoint.getTime());
						}
						else {
							discardNext = true;
						}
					}
					else {
						discardNext = false;
					}
					lastPoint = ctp;
				}
				// Doing speed lines in gaps corresponding to breaks, between a stop and next start one
				float lastValidY = returned.getY(0);
				// Filling below: an empty sample whose time falls in a started period, together
				// with the empty samples after it, ramps from the last valid value to the next
				// non-empty sample's value. With last 10, samples 4 and 5 empty and sample 6 at
				// 16, deltaY is (16 - 10) / 2 = 3, so they get 10 and 13.
				float nextValidY = -1f;
				int nbSamples = returned.getSize();
				for (int i =0; i <nbSamples; i++) {
					boolean valid = false;
					if (returned.getNb(i)==0) {
						long timeOfSample = returned.getX(i);
						if (Status.started.equals(tripStatusAtTime(live, timeOfSample))) {
							int startIdx = i;
							int endIdx = -1;
							while(i+1 < nbSamples) {
								i++;
								if (returned.getNb(i)!=0) {
									endIdx = i-1;
									nextValidY = returned.getY(i);
									break;
								}
							}
							// No non-empty sample follows, so the run stays flat at the last value
							// up to the final sample.
							if (endIdx == -1) {
								// This is the end of trip...
								nextValidY = lastValidY;
								endIdx = nbSamples-1;
							}
							float deltaY = (nextValidY-lastValidY)/(endIdx-startIdx+1);
							int j = 0;
							for (int k = startIdx; k <= endIdx; k++) {
								returned.setEntry(k, 0f, lastValidY+j*deltaY);
								j++;
							}
						}
						else {
							valid = true;
						}
					}
					else {
						valid = true;
					}
					if (valid) {
						lastValidY = returned.getY(i);
					}
				}
			}
		}
		return returned;
	}

	/**
	 * True for index 0 and for the point right after the one current when a started entry was
	 * recorded; it stops at the first entry past idx, so it relies on entries in point order.
	 * Without a status list no point is a restart.
	 */
	private boolean isRestartPoint(int idx) {
		if (mTripStatusChange!=null) {
			if (idx==0) {
				return true;
			}
			for (TripStatusTracking tst:mTripStatusChange) {
				if (tst.getIdx()>idx) {
					break;
				}
				if (tst.getIdx()==idx - 1 && tst.getStatus().equals(Status.started.toString())) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * The first status change, else the first point's time, so without a status list there must be
	 * points.
	 */
	private Long getComptabilityFromTime() {
		return (hasTripStatusChange()? mTripStatusChange.get(0).getTs():getFirstLocation().getTime());
	}

	private boolean hasTripStatusChange() {
		return (mTripStatusChange !=null && mTripStatusChange.size()>0);
	}

	/**
	 * Start and end times by source: the status list, with now in live mode, else the last
	 * finished entry, else the last point; otherwise the metadata times, with now for the end in
	 * live mode. When a metadata time is missing it uses the first and last points, and without
	 * points both stay 0. Any exception gives 0.
	 */
	public long getCompatibilityTripDuration(boolean live) {
		try {
			long fromTime = 0L;
			long toTime = 0L;
			if (hasTripStatusChange()) {
				fromTime = mTripStatusChange.get(0).getTs();
				if (live) {
					toTime = new Date().getTime();
				}
				else {
					TripStatusTracking lastTst = getLastTripStatus();
					if (lastTst == null || lastTst.getStatus().equals(Status.finished.toString()) == false)  {
						toTime = getLastLocation().getTime();
					}
					else {
						toTime = lastTst.getTs();
					}
				}
			}
			else {
				if (tripMetaData.getFromTime()==null || tripMetaData.getToTime()==null) {
					if (hasPoints()) {
						fromTime  = getFirstLocation().getTime();
						toTime = getLastLocation().getTime();
					}
				}
				else {
					fromTime = tripMetaData.getFromTime();
					if (live) {
						toTime  = new Date().getTime();
					}
					else {
						toTime  = tripMetaData.getToTime();
					}
				}
			}
			return toTime - fromTime;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("triptrack", "Problem getting duration from tripId="+getId());
			try {
				return 0;
			} catch (Exception e2) {
			}
		}
		return 0;
	}

	/**
	 * Fills the chart with the speed samples and two averages; when there are no stats the chart
	 * is left as it is and null returned.
	 */
	public SpeedStatsForChartLine initTripSpeedLines(ChartLineView slv, Integer color, boolean live) {
		SpeedStatsForChartLine returned = getSpeedStats(Nb_MAX_SPEEDLINE_SAMPLES,live);

		if (returned==null) {
		}
		else {
			DriveBreakGlobalDuration global = getDriveBreakGlobalDuration(live);
			ArrayList<String> xVals = new  ArrayList<String>();
			ArrayList<Entry> yVals = new ArrayList<Entry>();
			float totalDistance = returned.getDistance();
			long drivingDuration = global.drivingDuration;
			long breakingDuration = global.breakingDuration;
			// 1000 times distance over milliseconds gives distance per second. The driving average
			// leaves breaks out, the global one includes them; float division makes a zero
			// duration give infinity or NaN rather than throw.
			float avSpDriving = 1000.0f * totalDistance / drivingDuration; 
			float avSpGlobal = 1000.0f * totalDistance / (drivingDuration + breakingDuration); 
			int nbSamples = returned.getSize();
			for (int i = 0; i<nbSamples; i++) {
				String time = DateTimeUtils.getFormattedTime(mContext,returned.getX(i));
				xVals.add(time);
				yVals.add(new Entry(returned.getY(i),i));
			}
			ValueFormatter speedValueFormatter  = new ValueFormatter() {
				@Override
				public String getFormattedValue(float arg0) {
					return (mContext!=null?((TripTrackApp)mContext.getApplicationContext()).getFullSpeedString(arg0,false):"");
				}
			};
			slv.getChart().getLegend().setEnabled(false);
			slv.setValues(xVals,yVals,avSpDriving,avSpGlobal,color, speedValueFormatter, null);
		}
		return returned;
	}

	public boolean hasEverPaused() {
		if (mTripStatusChange!=null) {
			for (TripStatusTracking tst:mTripStatusChange) {
				if (tst.getStatus().equals(Status.paused.toString())) {
					return true;
				}
			}
		}
		return false;
	}

	public TripStatusTracking getLastTripStatus() {
		return (!hasTripStatusChange())?null:mTripStatusChange.get(mTripStatusChange.size()-1);
	}

	/**
	 * Ends at a finished status entry, else the metadata end time, else the last point, and
	 * divides the distance by whole seconds since getFromTime, as addPoint does. With no end found
	 * the average is left unchanged.
	 */
	public void calculateAverageSpeed() {
		Long t = null;
		TripStatusTracking tst = getLastTripStatus();
		if (tst!=null && tst.getStatus().equals(Status.finished.toString())) {
			t = tst.getTs();
		}
		else {
			if (getToTime() != null) {
				t = getToTime();
			}
			else if (hasPoints()){
				t = getLastLocation().getTime();
			}
		}
		if (t!=null) {
			double av = getDistance()/((t-getFromTime())/1000);
			setAverageSpeed(av);
		}
	}

	/**
	 * First point at or after time; if none, the last point is returned, and null only without
	 * points.
	 */
	public ClientTripPoint findClosestPointToFromTime(Long time) {
		ClientTripPoint ctp=null;
		if (hasPoints()) {
			int nbPoints = getNbPoints();
			for (int i = 0; i < nbPoints; i++) {
				ctp = points.get(i);
				if (ctp.getTime() >= time) {
					return ctp;
				}
			}
		}
		return ctp;
	}

	public float getFastestSpeed() {
		ClientTripPoint tp = getFastestPoint();
		return (tp!=null?tp.getSpeed().floatValue():0f);
	}

	/**
	 * True only when auto weather is on and the timeout has passed since the last stamp; a stamp
	 * of 0 makes the first check true. mContext must be set.
	 */
	public boolean isAutoWeatherTimeoutReached() {
		TripTrackApp app  = (TripTrackApp) mContext.getApplicationContext();
		if (app!=null && app.isAutoWeather()) {
			long timeout = app.getAutoWeatherTimeout();
			Date now  = new Date();
			if (now.getTime() > mLastAutoWeatherTimestamp + timeout) {
				return true;
			}
		}
		return false;
	}
	public void  updateAutoWeatherLastTimestamp () {
		mLastAutoWeatherTimestamp  = new Date().getTime();	
	}

	public void setContext(Context context) {
		this.mContext  = context;
	}

	public String getCategory() {
		return tripMetaData.getCategory();
	}

	public void setCategory(String category) {
		tripMetaData.setCategory(category);
	}
	
	/**
	 * Computed lazily on the first call, so it needs mContext then if the name is null.
	 */
	public String getUndatedName() {
		if (mUndatedString==null) {
			syncUndatedName();
		}
		return mUndatedString;
	}
	
	/**
	 * A null name, or a name that is only the prefix, falls back to the "no name" string, which
	 * needs mContext.
	 */
	private void syncUndatedName() {
		String filtered = tripMetaData.getTripName();
		if (filtered == null) {
			filtered = mContext.getString(R.string.triptrack_no_name);
		}
		// A stamped name such as dd/dd/dd - dd:dd followed by spaces and text keeps only the text;
		// a name with nothing after the stamp gets the no-name string.
		Matcher m = sPATTERN.matcher(filtered);
		if (m.find()) {
			filtered = filtered.substring(m.end(),filtered.length());
			if (filtered.length() == 0) {
				filtered = mContext.getString(R.string.triptrack_no_name);
			}
		}
		mUndatedString  = filtered;
	}

	/**
	 * Short date in the default locale; DateFormat formats a Number as milliseconds, and a null
	 * start throws inside the try and gives null.
	 */
	public String getFormatedStartDate() {
		String returned = null;
		try {
			Long t = getFromTime();
			java.text.DateFormat formatter = DateFormat.getDateInstance(DateFormat.SHORT);
			returned = formatter.format(t);
		} catch (Exception e) {}
		return returned;
	}

	public boolean hasEnoughPointsForChartLine() {
		return (getNbPoints()>=NB_MIN_POINTS_FOR_LINE_CHART);
	}

	public Set<ImageUrlDate> getTripImageUrls() {
		// mContext itself is cast, so it has to be the application object, as loadLastTrip sets
		// it.
		TripTrackApp app = (TripTrackApp) mContext;
		return app.getTripImageUrls(getId());
	}
	
	/**
	 * In live mode the list comes from the image events in the log, which must not be null; head
	 * insertion over a newest-first log yields oldest first, and an empty result becomes null.
	 * Otherwise the app's stored set is sorted by time.
	 */
	public ArrayList<ImageUrlDate> getTripImagesUrlsByDate(boolean live) {
		ArrayList<ImageUrlDate> list = null;
		if (live) {
			ArrayList<TripLogEvent> tles = getTripLogEvents();
			list = new ArrayList<ImageUrlDate>();
			for (TripLogEvent tle:tles) {
				if (tle.getType().equals(Type.LOG_TRIP_IMAGE_POSTED)) {
					ClientImageUploadResponse ciur = (ClientImageUploadResponse) tle.getObject();
					list.add(0,new ImageUrlDate(ciur.getUrl(), tle.getDate().getTime()));
				}
			}			
			if (list.size()<=0) {
				list = null;
			}
		}
		else {
			list = getTripImagesUrlsByDate();
		}
		return list;
	}

	public ArrayList<ImageUrlDate> getTripImagesUrlsByDate() {
		Set<ImageUrlDate> set = getTripImageUrls();
		ArrayList<ImageUrlDate> list = null;
		if (set != null) {
			list = new ArrayList<ImageUrlDate>();
			list.addAll(set);
			Collections.sort(list, new Comparator<ImageUrlDate>() {

				@Override
				public int compare(ImageUrlDate lhs, ImageUrlDate rhs) {
					// Ascending by time, with equal times equal.
					return (lhs.mTime < rhs.mTime?-1:(lhs.mTime > rhs.mTime?1:0));
				}
			});
		}
		return list;
	}

	public boolean isUrlParseDone() {
		return mUrlParseDone;
	}

	public void setUrlParseDone(boolean urlPaseDone) {
		this.mUrlParseDone  = urlPaseDone;
	}
	
	/**
	 * Writes the KML text to a file named from the trip id and returns its path, or null without
	 * points, without write permission, or on an IOException.
	 */
	public static String localStoreTripKml(Context c, String kmlString, ClientTripData clientTripData) {
		String returned = null;
		if (clientTripData!=null && clientTripData.hasPoints() && CheckPermissions.canWriteExternalStorage(c)) {
			File dir = new File(Const.APP_LOCAL_STORAGE_FOLDER + Const.LAST_TRIP_LOCAL_STORAGE_FOLDER);
			if(!dir.exists()) {
				dir.mkdirs();
			}
			final String fileName = String.format(Const.LAST_TRIP_LOCAL_STORAGE_FILENAME_KML, clientTripData.getId());
			File myFile = new File(dir,fileName);
			try {
				myFile.createNewFile();
				FileOutputStream fOut = new FileOutputStream(myFile);
				OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut);

				myOutWriter.append(kmlString);
				myOutWriter.close();
				fOut.close();
			}
			catch(IOException e) {
				e.printStackTrace();
				return returned;
			}
			returned = Const.APP_LOCAL_STORAGE_FOLDER + Const.LAST_TRIP_LOCAL_STORAGE_FOLDER + fileName;

		}
		return returned;
	}

	/**
	 * Returns the status of the entry that opens the interval holding time, with both ends
	 * inclusive, so a time on a boundary takes the earlier interval. Outside every interval it is
	 * started in live mode and finished otherwise, and started with no list. For started at 0,
	 * paused at 600000 and started at 900000, time 700000 gives paused.
	 */
	private Status tripStatusAtTime(boolean live, long time) {
		if (mTripStatusChange!=null) {
			for (int i=0;i<mTripStatusChange.size()-1 ; i++) {
				if (time >= mTripStatusChange.get(i).getTs() && time<=mTripStatusChange.get(i+1).getTs()) {
					return Status.valueOf(mTripStatusChange.get(i).getStatus());
				}
			}
			return (live?Status.started:Status.finished);
		}
		return Status.started;
	}

	public ClientTripPoint getPointClosestTo(LatLng p) {
		return getTripPointPositionClosestTo(p).getPoint();
	}

	/**
	 * Linear scan for the nearest point by DistanceHelper distance; a strict comparison keeps the
	 * earliest of equal distances, and no points leaves index -1.
	 */
	public TripPointPosition getTripPointPositionClosestTo(LatLng p) {
		int nbPoints = getNbPoints();
		double lat = p.latitude;
		double lng = p.longitude;
		float minDistance = Float.MAX_VALUE;
		float totalDistance = 0f;
		int minDistanceIndex = -1;
		TripPointPosition returned = new TripPointPosition(this);
		for (int i=0;i< nbPoints; i++) {
			ClientTripPoint tp  = points.get(i);
			float distance  = DistanceHelper.calculateDistance(tp.getLat(), tp.getLng(), lat, lng);
			if (i> 0) {
				ClientTripPoint previousTp = points.get(i-1);
				float deltaDistance  = DistanceHelper.calculateDistance(tp.getLat(), tp.getLng(), previousTp.getLat(), previousTp.getLng());
				totalDistance+=deltaDistance;
			}
			if (distance < minDistance) {
				minDistance = distance;
				minDistanceIndex = i;
			}
		}
		returned.setIdx(minDistanceIndex);
		return returned;
	}

	/**
	 * Title plus optional body for a notification; the ticker joins them with a newline.
	 */
	private class TextNotificationContent {
		private String title;
		private String text;

		public TextNotificationContent(Context c,int title) {
			this.title = c.getResources().getString(title);
		}
		public TextNotificationContent(String title) {
			this.title = title;
		}

		public TextNotificationContent(Context c,int title, String text) {
			this(c,title);
			this.text  = text;
		}
		public TextNotificationContent(String title, String text) {
			this.title = title;
			this.text  = text;
		}
		public CharSequence getTickerString() {
			StringBuilder sb = new StringBuilder();
			if (title!=null) {
				sb.append(title);
			}
			if (text!=null) {
				sb.append("\n").append(text);
			}
			return sb.toString();
		}
	}
}
