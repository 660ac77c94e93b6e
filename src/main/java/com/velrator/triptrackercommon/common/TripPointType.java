/*
 * Kinds of trip point: a user's own checkpoint or a weather point.
 */
package com.velrator.triptrackercommon.common;

public enum TripPointType {
	CHECKPOINT_OF_MINE, WEATHER_POINT;
}
