/*
 * Shared status values, the string resource shown for each status, and a date pattern.
 */
package com.pellaTia.apptc20.utils;

import com.pellaTia.apptc20.commons.R;

import java.util.Hashtable;

public class Constants {
	
	public static enum Status {NO_ERROR, DATA_NOT_UPDATED, CONNECTION_ERROR, IO_ERROR, DATA_NOT_YET_AVAILABLE};
	
	/**
	 * NO_ERROR has no entry, so get returns null for it; connection and IO errors share one
	 * message.
	 */
	public static Hashtable<Status, Integer> messagesMap;
	static {
		messagesMap = new Hashtable<Status, Integer>();
		
		messagesMap.put(Status.DATA_NOT_UPDATED, R.string.events_warning);
		messagesMap.put(Status.CONNECTION_ERROR, R.string.events_error);
		messagesMap.put(Status.IO_ERROR, R.string.events_error);
		messagesMap.put(Status.DATA_NOT_YET_AVAILABLE, R.string.data_not_yet_available);
	}
	
	public static String DATE_FORMAT_CMS2 = "yyyy-MM-dd'T'HH:mm:ss";
	
}
