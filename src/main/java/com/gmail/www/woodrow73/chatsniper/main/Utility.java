package com.gmail.www.woodrow73.chatsniper.main;

import java.text.ParseException;
import java.text.SimpleDateFormat;

public class Utility {

	//"yyyy-MM-dd HH:mm:ss" in the server's time zone to epoch milliseconds; 0 when the text doesn't parse.
	public static long getTime(String time) {
		try {
			// A new format on every call, since SimpleDateFormat is not thread-safe.
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			return 0;
		}
	}

	/**
	 * True for an optional sign and digits within int range; null, empty or overflowing text gives
	 * false.
	 */
	public static boolean isInt(String s) {
		try {
			Integer.parseInt(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	//Each apostrophe becomes a space, or is dropped when withSpace is false.
	public static String removeSingleQuotes(String s, boolean withSpace) {
		return s.replace("'", withSpace ? " " : "");
	}
}
