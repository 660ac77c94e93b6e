/*
 * Full trip state: metadata, points, inbox messages, followers and a status history. addPoint is
 * the main path. It creates the metadata and point list when needed, stamps the start and end
 * times with the wall clock, and adds each leg's haversine distance to the metadata. It also
 * tracks the fastest point's index. addTripStatusTracking records each status against the index of
 * the latest point, so it must be called after that point has been added.
 */
package com.velrator.triptrackercommon.common;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;

public class TripData {

	@Expose
	private TripMetaData tripMetaData;

	@Expose
	private ArrayList<InboxMessage> inboxMessages;
	
	@Expose
	private ArrayList<TripPoint> points;

	@Expose
	private ArrayList<Follower> followers;
	
	@Expose
	private ArrayList<TripStatusTracking> tripStatusTracking;
	
	public void setTripMetaData(TripMetaData tripMetaData) {
		this.tripMetaData = tripMetaData;
	}

	public TripMetaData getTripMetaData() {
		return tripMetaData;
	}
	
	public ArrayList<InboxMessage> getInboxMessages() {
		return inboxMessages;
	}

	public void setInboxMessages(ArrayList<InboxMessage> inboxMessages) {
		this.inboxMessages = inboxMessages;
	}
	
	public ArrayList<TripPoint> getPoints() {
		return points;
	}

	public void setPoints(ArrayList<TripPoint> points) {
		this.points = points;
	}

	public ArrayList<Follower> getFollowers() {
		return followers;
	}

	public void setFollowers(ArrayList<Follower> followers) {
		this.followers = followers;
	}

	/**
	 * Convenience overload that always runs distance and fastest-point tracking.
	 */
	public boolean addPoint(TripPoint point, boolean updateMeta) {
		return addPoint(point, updateMeta, true);
	}

	/**
	 * Returns true when the added point becomes the fastest point of the trip.
	 */
	public boolean addPoint(TripPoint point, boolean updateMeta, boolean setMaxSpeed) {
		// A null point is ignored and reports false, and no metadata is created for it.
		if (point == null) return false;
		long nowMillis = new Date().getTime();
		if (tripMetaData == null) {
			tripMetaData = new TripMetaData();
		}
		// An empty but non-null list is replaced by a new one. Start fields are set only when
		// updateMeta is true, so with updateMeta false the start time and coordinates stay unset.
		if (points == null || points.size() == 0) {
			points = new ArrayList<TripPoint>();
			if (updateMeta) {
				tripMetaData.setFromTime(nowMillis);
				tripMetaData.setDistance(0.);
				tripMetaData.setFromLat(point.getLat());
				tripMetaData.setFromLng(point.getLng());
			}
		}
		if (updateMeta) tripMetaData.setToTime(nowMillis); // we set again at every iteration so that it stays as the last point we get.
		points.add(point);
		// Both distance accumulation and fastest-point tracking depend on setMaxSpeed. Passing
		// false adds the point without changing distance or fastest index.
		if (setMaxSpeed) {
			int size = points.size();
			// Only the leg from the previous point is measured. For example, adding a third point
			// adds the distance between points 1 and 2 to the running total.
			if (size > 1) {
				TripPoint lastPointInList = points.get(size - 2);
				Float distance = DistanceHelper.calculateDistance(
						lastPointInList.getLat(),
						lastPointInList.getLng(), point.getLat(),
						point.getLng());
				tripMetaData.addDistance(distance);
			}
			// Compares against the point at the stored fastest index. Equal speed keeps the
			// earlier point, and only a strictly faster point moves the index to the new last
			// position.
			if (point.getSpeed() > points.get(tripMetaData.getFastedPointIdx()).getSpeed()) {
				tripMetaData.setFastedPointIdx(points.size()-1);
				return true;
			}
		}
		return false;
	}

	public void addInboxMessage(InboxMessage message) {
		if (message != null) {
			if (this.inboxMessages == null) {
				inboxMessages = new ArrayList<InboxMessage>();
			}
			this.inboxMessages.add(message);
		}
	}

	public void addFollower(Follower follower) {
		if (follower != null) {
			if (followers == null) {
				followers = new ArrayList<Follower>();
			}
			this.followers.add(follower);
		}
	}

	/**
	 * clear() empties the list objects themselves, so a caller still holding a list from a getter
	 * sees it emptied too. The fields are then nulled, so later adds start fresh lists.
	 */
	public void resetTrip() {
		if (tripMetaData != null) tripMetaData.resetTrip();
		
		if (points != null) {
			points.clear();
			points = null;
		}

		if (inboxMessages != null) {
			inboxMessages.clear();
			inboxMessages = null;
		}

		if (followers != null) {
			followers.clear();
			followers = null;
		}

		if (tripStatusTracking != null) {
			tripStatusTracking.clear();
			tripStatusTracking = null;
		}
	}

	public TripPoint getLastLocation() {
		if (points != null) {
			int size = points.size();
			if (size > 0) {
				return points.get(size - 1);
			}
		}
		return null;
	}
	
	public TripPoint getFirstLocation() {
		if (points != null) {
			int size = points.size();
			if (size > 0) {
				return points.get(0);
			}
		}
		return null;
	}

	/**
	 * Integer.valueOf throws NumberFormatException for non-numeric text. The id is dropped
	 * silently when there is no metadata yet, which also applies to the int overload.
	 */
	public void setId(String stringId) {
		if (stringId != null && tripMetaData != null) {
			tripMetaData.setId(Integer.valueOf(stringId));
		}
	}

	public void setId(int id) {
		if (tripMetaData != null) tripMetaData.setId(id);
	}

	public boolean hasPoints() {
		return points != null && points.size() > 0;
	}

	public Integer getId() {
		return tripMetaData != null? tripMetaData.getId(): null;
	}

	public String getShareCode() {
		return tripMetaData != null? tripMetaData.getShareCode(): null;
	}

	public String getTripName() {
		if (tripMetaData != null) return tripMetaData.getTripName();
		return null;
	}

	public ArrayList<TripStatusTracking> getTripStatusTracking() {
		return tripStatusTracking;
	}

	public void setTripStatusTracking(ArrayList<TripStatusTracking> tripStatusTracking) {
		this.tripStatusTracking = tripStatusTracking;
	}

	public void addTripStatusTracking(String status, Long when) {
		// always keep the last status at the end.
		if (tripStatusTracking == null) {
			tripStatusTracking = new ArrayList<TripStatusTracking>();
		}
		// idx is the position of the last point when the status is recorded. It is -1 when there
		// are no points, whether the list is null or empty.
		int idx = -1;
		if (this.points != null) {
			idx = this.points.size() - 1;
		}
		
		this.tripStatusTracking.add(new TripStatusTracking(status, when, idx));
	}
	
	/**
	 * A null Date throws NullPointerException here.
	 */
	public void addTripStatusTracking(String status, Date when) {
		addTripStatusTracking(status, when.getTime());
	}

}
