package com.prirevel.mwm_service;

import java.util.Calendar;
import java.util.TimeZone;

import org.joda.time.DateTimeZone;

/**
 * TimeZoneDSTHandler
 * =============
 * Builds the time zone and DST payload for the default time zone.
 *
 */ 
public class TimeZoneDSTHandler {
	
	int tzHour, tzMinutes; 			// raw UTC offset of the default time zone in HOUR/MINUTES
	int dstOffsetMinutes;			// DST offset in MINUTES for current timezone 
	Calendar begin, end;			// DST begin/end Dates for current timezone 
	
	public int[] getPayload() {
		int[] p = new int[9];
		
		// negative offsets are sent with bit 7 set
		p[0] = tzHour < 0? Math.abs( tzHour) + 128 : tzHour;
		p[1] = Math.abs( tzMinutes);
		p[2] = dstOffsetMinutes < 0 ? Math.abs(dstOffsetMinutes) + 128 : dstOffsetMinutes;
		p[3] = begin.get(Calendar.MONTH) + 1;
		p[4] = begin.get(Calendar.DAY_OF_MONTH);
		p[5] = begin.get(Calendar.HOUR_OF_DAY);
		p[6] = end.get(Calendar.MONTH) + 1;
		p[7] = end.get(Calendar.DAY_OF_MONTH);
		p[8] = end.get(Calendar.HOUR_OF_DAY);
		
		return p;
	}
	
	private TimeZoneDSTHandler() {
		// Timezone
		TimeZone tz = TimeZone.getDefault();
		
		// DST Joda's
		DateTimeZone dtz = DateTimeZone.forID(tz.getID());
		long beginDST = 0;
		long endDST = 0;

		// DST: the next two transitions give the begin and end of DST
		long current = dtz.nextTransition(System.currentTimeMillis());
		if (dtz.isStandardOffset(current))
			endDST = current;
		else
			beginDST = current;

		current = dtz.nextTransition(current);
		if (dtz.isStandardOffset(current))
			endDST = current;
		else
			beginDST = current;

		this.begin = Calendar.getInstance();
		this.begin.setTimeInMillis(beginDST);

		this.end = Calendar.getInstance();
		this.end.setTimeInMillis(endDST);
		
		// TimZoneOffset (excluding DST)
		// this is in milliseconds, so convert first to hour then to minutes
		int tzMilliSeconds = tz.getRawOffset(); 
		this.tzHour = tzMilliSeconds / 1000 / 60 / 60;
		MLog.d("", "tzMin - tzHor: " + tzMilliSeconds / 1000 / 60 + " - " + this.tzHour*60);
		this.tzMinutes = tzMilliSeconds / 1000 / 60 - this.tzHour*60;
		
		// DST offset: total offset at the DST begin minus the raw offset, in minutes
		int offsetMilliSeconds = tz.getOffset( beginDST);
		long dstOffsetMilliSeconds = offsetMilliSeconds - tzMilliSeconds;
		int dstOffsetSeconds = (int) (dstOffsetMilliSeconds/1000);
		this.dstOffsetMinutes = dstOffsetSeconds / 60; 
		
		MLog.d("", "tzH: " + tzHour + ", DST-minutes: " + dstOffsetMinutes + ", begin: " + beginDST + " : " + begin + ", end: " + endDST + " : " + end);

	}

	public static TimeZoneDSTHandler getTimeZoneDST() {
		return new TimeZoneDSTHandler();
	}
	
}
