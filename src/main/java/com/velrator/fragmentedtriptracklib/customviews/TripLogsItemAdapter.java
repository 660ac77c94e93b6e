/*
 * Fills each row of a trip log list from an array of TripLogEvent objects. getView reuses or
 * inflates a row and resets every view whose visibility or content varies by event. It then
 * switches on the event type to set a title, up to two detail lines and a bitmap, and finally
 * picks which of two image views to show. Bitmaps come from UserMarker, app resources, the
 * application's email and icon caches, or a posted image loaded from DbImageDAO. One
 * caller-supplied click listener is shared by the details icon and the posted-image view, and each
 * of them carries the row position as its tag.
 */
package com.velrator.fragmentedtriptracklib.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrator.fragmentedtriptracklib.R;
import com.velrator.fragmentedtriptracklib.app.TripTrackApp;
import com.velrator.fragmentedtriptracklib.asynctasks.weather.WeatherData;
import com.velrator.fragmentedtriptracklib.db.dao.DbImageDAO;
import com.velrator.fragmentedtriptracklib.helper.UserMarker;
import com.velrator.fragmentedtriptracklib.trip.ClientImageUploadResponse;
import com.velrator.fragmentedtriptracklib.triplog.TripLogEvent;

import java.util.Map;

public class TripLogsItemAdapter extends ArrayAdapter<TripLogEvent>{
	private Context mContext;
    /**
     * The same array given to the superclass; getView reads events straight from it by position
     * rather than through getItem.
     */
    private TripLogEvent[] mTripLogs;
    private LayoutInflater mInflater;
    private TripTrackApp mApp;
    private OnClickListener mOnViewDetailsClickListener;

    public TripLogsItemAdapter(Context context, TripLogEvent[] values, OnClickListener onViewDetailsClickListener) {
        super(context, R.layout.list_item_layout, values);
        mContext = context;
        mTripLogs = values;
        // The cast requires the application object to be a TripTrackApp, which supplies the date
        // formatting, unit strings and bitmap caches used in getView.
        mApp = (TripTrackApp)context.getApplicationContext();
        mInflater = (LayoutInflater) mContext
    	            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mOnViewDetailsClickListener = onViewDetailsClickListener;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View rowView;
    	// A recycled row still holds the previous event's state, which is why the lines below
    	// reset the images, the title and the details icon before the switch.
    	if(convertView != null) {
    		rowView = convertView;
    	} else {
	        rowView = mInflater.inflate(R.layout.log_list_item_layout, parent, false);
    	}
        ImageView im = (ImageView) rowView.findViewById(R.id.logItemImage);
        ImageView im2 = (ImageView) rowView.findViewById(R.id.logItemImage2);
        // Both images start INVISIBLE so their space is kept; the block after the switch shows at
        // most one of them.
        im.setVisibility(View.INVISIBLE);
        im2.setVisibility(View.INVISIBLE);
        
        ImageView viewDetails = (ImageView) rowView.findViewById(R.id.view);
        TextView type = (TextView) rowView.findViewById(R.id.typeOfEvent);
        TextView date = (TextView) rowView.findViewById(R.id.dateOfEvent);
        
        TextView custom1 = (TextView) rowView.findViewById(R.id.custom1);
        TextView custom2 = (TextView) rowView.findViewById(R.id.custom2);

        // A previous LOG_TOP_SPEED row with no speed hides the title, so the title is made visible
        // again here.
        type.setVisibility(View.VISIBLE);
        // Hidden by default; only received inbox messages and posted images show it.
        viewDetails.setVisibility(View.GONE);
        viewDetails.setOnClickListener(mOnViewDetailsClickListener);
        // The details icon, the row and the posted image are tagged with the position so the
        // shared listener's handler can tell which event was clicked.
        viewDetails.setTag(position);
        
        rowView.setTag(position);
        im2.setTag(position);
        
        TripLogEvent tle = mTripLogs[position];
        TripLogEvent.Type t = tle.getType();
        String d = tle.getFormatedDate(mApp);
        Map<String, String> data = tle.getData();
        Object o = tle.getObject();
        int imgRes = 0;
        // imgBmp goes in the first image view and imgBmp2, a thumbnail of a posted image, in the
        // second; the second wins when both are set.
        Bitmap imgBmp = null;
        Bitmap imgBmp2 = null;
        date.setText(d);
        
        switch(t) {
        	case LOG_TRIP_START:
        		type.setText(R.string.triptrack_log_tripstart);
        		custom1.setVisibility(View.GONE);
        		custom2.setVisibility(View.GONE);
        		// Start and stop rows use marker bitmaps from UserMarker, while paused and resumed
        		// rows decode an app drawable each time.
        		imgBmp = UserMarker.getTripMarker(mContext, UserMarker.Type.START, UserMarker.Size.NORMAL);
        		break; 
        	case LOG_TRIP_PAUSED:
        		type.setText(R.string.triptrack_log_trippaused);
        		custom1.setVisibility(View.GONE);
        		custom2.setVisibility(View.GONE);
        		imgBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_paused);
        		break; 
        	case LOG_TRIP_RESUMED:
        		type.setText(R.string.triptrack_log_tripresumed);
        		custom1.setVisibility(View.GONE);
        		custom2.setVisibility(View.GONE);
        		imgBmp = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_resumed);
        		break;
        	case LOG_TRIP_STOPPED:
        		type.setText(R.string.triptrack_log_tripend);
        		custom1.setVisibility(View.GONE);
        		custom2.setVisibility(View.GONE);
        		imgBmp = UserMarker.getTripMarker(mContext, UserMarker.Type.END, UserMarker.Size.NORMAL);
        		break;
        	case LOG_MSG_POST:
        		type.setText(R.string.triptrack_log_msgpost);
        		custom1.setVisibility(View.VISIBLE);
        		custom1.setText(data.get(TripLogEvent.POST));
        		custom2.setVisibility(View.GONE);
        		imgBmp = UserMarker.getTripMarker(mContext, UserMarker.Type.MSG_MOBILE_TO_FOLLOWERS, UserMarker.Size.NORMAL);
        		break;
        	case LOG_FOLLOWER_CONTACTED_OK:
        		type.setText(R.string.triptrack_log_followerok);
        		// Read once so the same value serves both the text and the avatar lookup below.
        		String eMail = data.get(TripLogEvent.EMAIL);
        		// With a display name, the name goes on the first line and the email on the
        		// second; otherwise the email alone fills the first line.
        		if(data.get(TripLogEvent.DISPLAYNAME) != null) {
            		custom1.setVisibility(View.VISIBLE);
            		custom1.setText(data.get(TripLogEvent.DISPLAYNAME));
            		
            		custom2.setVisibility(View.VISIBLE);
            		custom2.setText(eMail);
        		} else {
            		custom1.setVisibility(View.VISIBLE);
            		custom1.setText(eMail);
            		
            		custom2.setVisibility(View.GONE);
        		}
        		// If the app returns no bitmap for this email, the final block leaves the first
        		// image view invisible.
        		imgBmp = mApp.getBitmapForEmail(eMail);
        		break;
        	case LOG_FOLLOWER_CONTACTED_ERROR:
        		type.setText(R.string.triptrack_log_followererror);
        		if(data.get(TripLogEvent.DISPLAYNAME) != null) {
            		custom1.setVisibility(View.VISIBLE);
            		custom1.setText(data.get(TripLogEvent.DISPLAYNAME));
            		
            		custom2.setVisibility(View.VISIBLE);
            		custom2.setText(data.get(TripLogEvent.EMAIL));
        		} else {
            		custom1.setVisibility(View.VISIBLE);
            		custom1.setText(data.get(TripLogEvent.EMAIL));
            		
            		custom2.setVisibility(View.GONE);
        		}
        		// No image is set in this case, so the row ends with the first image view
        		// invisible.
        		break;
        	case LOG_TOP_SPEED:
        		type.setText(R.string.triptrack_log_topspeed);
        		// -1 marks a missing or unparsable value, because Float.valueOf throws on null or
        		// non-numeric text and the catch leaves ts unchanged. For "12.5", ts becomes 12.5
        		// and is shown with the app's speed unit; a stored "-1" is treated as missing.
        		float ts = -1;
        		try {
        			ts = Float.valueOf(data.get(TripLogEvent.TOP_SPEED));
        		} catch(Exception e) {
        			// missing or malformed value: the row is hidden below
        		}
        		if(ts != -1) {
            		String speedUnit = " " + mApp.getSpeedUnitString();
            		String maxSpeed = mApp.getSpeedString(ts) + speedUnit;
            		
            		custom1.setVisibility(View.VISIBLE);
            		custom1.setText(mContext.getString(R.string.triptrack_stats_maxspeed, maxSpeed));
            		
            		custom2.setVisibility(View.GONE);
            		
            		imgBmp = UserMarker.getTripMarker(mContext, UserMarker.Type.MAX_SPEED, UserMarker.Size.NORMAL);
        		} else {
        			// Hiding the title and both lines leaves only the date visible for this row.
        			type.setVisibility(View.GONE);
            		custom1.setVisibility(View.GONE);
            		custom2.setVisibility(View.GONE);
        		}
        		break;
        	case LOG_WEATHER:
        		String serverString = data.get(TripLogEvent.WEATHER);
        		// Without a weather string, only the date is written for this row.
        		if(serverString != null) {
        			WeatherData wd = new WeatherData(serverString);
            	
        			String formatedTemp = wd.getFormatedTemperature(mContext);
        			type.setText(wd.getDescription());
        			custom1.setVisibility(View.VISIBLE);
        			custom1.setText(formatedTemp);
            		
            		custom2.setVisibility(View.GONE);
            		
            		// Icons are cached in the app by icon id, so each icon resource is decoded
            		// once and then shared across rows.
            		imgBmp = mApp.getBitmapCacheFor(wd.getIconId().toString());
            		if(imgBmp == null) {
	            		int iconRes = wd.getIconRes(mApp);
	            		imgBmp = BitmapFactory.decodeResource(mContext.getResources(), iconRes);
	            		mApp.putBitmapCacheFor(imgBmp, wd.getIconId().toString());
            		}
        		}
        		break;
        	case LOG_INBOX_FOLLOWER_FOLLOWING:
        		// Declared here because all cases share the switch block's scope; the next case
        		// assigns both variables before using them, and this case uses only email.
        		String displayName;
        		String email;
        		
        		type.setText(data.get(TripLogEvent.MSG_MESSAGE));
        		custom1.setVisibility(View.GONE);
        		custom2.setVisibility(View.GONE);
        		
        		// Retrieve image and display if any
        		email = data.get(TripLogEvent.MSG_SENDER_EMAIL);
        		imgBmp = mApp.getBitmapForEmail(email);
        		break;
        	case LOG_INBOX_MESSAGE_RECEIVED:
        		viewDetails.setVisibility(View.VISIBLE);
        		// The sender name is passed through the app's getPersonDisplayName before it goes
        		// into the "follower says" title.
        		displayName = mApp.getPersonDisplayName(data.get(TripLogEvent.MSG_SENDER_NAME));
        		email = data.get(TripLogEvent.MSG_SENDER_EMAIL);
        		
        		type.setText(mContext.getString(R.string.triptrack_inbox_follower_says, displayName));
        		custom1.setVisibility(View.VISIBLE);
        		custom1.setText(data.get(TripLogEvent.MSG_MESSAGE));
        		custom2.setVisibility(View.GONE);
        		
        		// Retrieve image and display if any
        		imgBmp = mApp.getBitmapForEmail(email);
        		break;
        	case LOG_INBOX_MESSAGE_SENT:
        		type.setText(R.string.triptrack_inbox_i_say);
        		custom1.setVisibility(View.VISIBLE);
        		custom1.setText(data.get(TripLogEvent.MSG_MESSAGE));
        		custom2.setVisibility(View.GONE);
        		// The user's own picture comes from the app's getUser_2 object.
        		imgBmp = mApp.getUser_2().getBitmap();
        		break;
        	case LOG_TRIP_IMAGE_POSTED:
        		// Everything in this case depends on the attached ClientImageUploadResponse; with
        		// none, only the date is written.
        		if(o != null) {
	        		viewDetails.setVisibility(View.VISIBLE);
        			ClientImageUploadResponse clientImageUploadResponse
        				= (ClientImageUploadResponse)o;
        			
        			type.setText(R.string.triptrack_post_image_posted);
	        		String text = data.get(TripLogEvent.MSG_MESSAGE);
	        		if(text != null) {
	        			custom1.setVisibility(View.VISIBLE);
	        			custom1.setText(text);
	        		} else {
	        			custom1.setVisibility(View.GONE);
	        		}
		        		custom2.setVisibility(View.GONE);
	        			
	        			// Retrieve image
	        			Bitmap b = clientImageUploadResponse.getBitmap();
	        			// The image is loaded from DbImageDAO by its URL key on first display and
	        			// stored back on the response object, so later redraws of the same row
	        			// skip the lookup.
	        			if(b == null) { // no image in client object
        					b = DbImageDAO.getBitmapFromKey(clientImageUploadResponse.getUrl());
        					clientImageUploadResponse.setBitmap(b);
	        			}
	        			// The image is scaled and centre-cropped to the trip_log_image width and
	        			// height, so every posted image fills the same box.
	        			imgBmp2 = ThumbnailUtils.extractThumbnail(b, 
	        					mContext.getResources().getDimensionPixelSize(R.dimen.trip_log_image_width), 
	        					mContext.getResources().getDimensionPixelSize(R.dimen.trip_log_image_height));
	        			// Tapping the thumbnail reaches the same listener as the details icon.
	        			im2.setOnClickListener(mOnViewDetailsClickListener);
        		}
        		break;
		default:
			break;
        }
        // Precedence is the posted-image thumbnail in the second view, then imgBmp, then a
        // resource id. If none is set, the first image stays INVISIBLE and keeps its space, and
        // the second stays INVISIBLE from the reset above.
        if(imgBmp2 != null) {
        	im2.setImageBitmap(imgBmp2);
            im2.setVisibility(View.VISIBLE);
            im.setVisibility(View.GONE);
        } else {
	        if(imgBmp != null) {
	        	im.setImageBitmap(imgBmp);
	        	im.setVisibility(View.VISIBLE);
	        	im2.setVisibility(View.GONE);
			} else if(imgRes != 0) {
				im.setImageResource(imgRes);
				im.setVisibility(View.VISIBLE);
	        	im2.setVisibility(View.GONE);
			} else {
				im.setVisibility(View.INVISIBLE);
			}
        }

        return rowView;
    }
}
