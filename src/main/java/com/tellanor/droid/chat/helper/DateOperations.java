package com.tellanor.droid.chat.helper;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateOperations {

	/**
	 * Get Current Date And Time in UTC
	 */
	public static String getCurrentTime() {
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		// Without the UTC zone, the trailing 'Z' would be only a literal and the time would be
		// written in device local time.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(new Date());
	}

	/**
	 * Convert time from UTC(GMT) format to Local time
	 * 
	 * @param utcDate
	 */
	@SuppressLint("SimpleDateFormat")
	public static String convertUTCToLocalTimeZone(String utcDate) {
		String localTimeValue = null;
		try {
			SimpleDateFormat utcFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			Date date = utcFormat.parse(utcDate);

			// Formats a 12-hour clock with an AM/PM marker, such as 03:07PM, in the device's
			// default zone.
			SimpleDateFormat localFormat = new SimpleDateFormat("hh:mmaa");
			localFormat.setTimeZone(TimeZone.getDefault());
			localTimeValue = localFormat.format(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Returns null when utcDate does not match the pattern.
		return localTimeValue;
	}

	/**
	 * Format Creation Date - change date format
	 * 
	 * @param date
	 * @param oldFormat
	 * @param newFormat
	 */
	@SuppressLint("SimpleDateFormat")
	public static String convertFormat(String date, String oldFormat,
			String newFormat) {
		SimpleDateFormat sdf = null;
		try {
			sdf = new SimpleDateFormat(oldFormat);
			SimpleDateFormat output = new SimpleDateFormat(newFormat);
			return output.format(sdf.parse(date));
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (android.net.ParseException e) {
			e.printStackTrace();
		}
		return null;

	}

	/**
	 * Get Format and different timing for sms
	 * 
	 * @param smsTimeInMilis
	 */
	public static String getFormattedDate(long smsTimeInMilis,
			String formatFullDate, String formattedDate) {
		Calendar smsTime = Calendar.getInstance();
		smsTime.setTimeInMillis(smsTimeInMilis);
		Calendar now = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);

		// Both labels use the same local time string, which is null if createdAt cannot be parsed.
		String timeFormatString = convertUTCToLocalTimeZone(formatFullDate);
		// Year and day of year are compared together, so the same day number in another year does
		// not count as today.
		if (now.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR)
				&& now.get(Calendar.DAY_OF_YEAR) == smsTime.get(Calendar.DAY_OF_YEAR)) {
			formattedDate = "Today " + timeFormatString;
		}
		else if (yesterday.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR)
				&& yesterday.get(Calendar.DAY_OF_YEAR) == smsTime.get(Calendar.DAY_OF_YEAR)) {
			formattedDate = "Yesterday " + timeFormatString;
		}
		// For older messages, the formattedDate passed in is returned unchanged.
		return formattedDate;
	}

	/**
	 * Get Time in milis
	 */

	@SuppressLint("SimpleDateFormat")
	public static long getTimeInMilis(String givenDate) throws ParseException {
		long dateInMilis = 0;
		SimpleDateFormat sdf = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date mDate;
		try {
			// A java.text.ParseException passes to the caller, but the android.net variant leaves
			// the result at 0.
			mDate = sdf.parse(givenDate);
			dateInMilis = mDate.getTime();
			System.out.println("Date in milli :: " + dateInMilis);

		} catch (android.net.ParseException e) {
			e.printStackTrace();
		}

		return dateInMilis;
	}

	/**
	 * Function to get Progress percentage
	 * 
	 * @param currentDuration
	 * @param totalDuration
	 * */
	public static int getProgressPercentage(long currentDuration,
			long totalDuration) {
		Double percentage = (double) 0;

		// Both durations are cut to whole seconds first. With 45500 ms of 120000 ms, 45 / 120 *
		// 100 = 37.5 and the result is 37.
		long currentSeconds = (int) (currentDuration / 1000);
		long totalSeconds = (int) (totalDuration / 1000);

		// calculating percentage
		percentage = (((double) currentSeconds) / totalSeconds) * 100;

		// return percentage
		return percentage.intValue();
	}

	/**
	 * Function to change progress to timer
	 * 
	 * @param progress
	 * @param totalDuration
	 * */
	public static int progressToTimer(int progress, int totalDuration) {
		int currentDuration = 0;
		// totalDuration is cut to whole seconds before scaling. With progress 50 of 125000 ms,
		// 62.5 s becomes 62 and the result is 62000.
		totalDuration = totalDuration / 1000;
		currentDuration = (int) ((((double) progress) / 100) * totalDuration);

		// return current duration in milliseconds
		return currentDuration * 1000;
	}

	/**
	 * Function to convert milliseconds time to Timer Format 00:Seconds
	 * */
	public static String milliSecondsToTimer(long milliseconds) {
		String minutesString = "";
		String secondsString = "";

		// Seconds within the current minute
		int seconds = (int) ((milliseconds % (1000 * 60 * 60)) % (1000 * 60) / 1000);

		// The minutes part is always written as 00, so 75000 ms gives "00:15".
		minutesString = "00" + ":";

		// Convert seconds to string
		if (seconds < 10) {
			secondsString = "0" + seconds;
		} else {
			secondsString = "" + seconds;
		}

		return minutesString + secondsString;
	}

	/**
	 * Get date for Chat Fragment
	 * @param createdAt
	 */
	public static String getDateForChat(String createdAt, String formattedDate){
		long dateInMilis;
		String formatDate = null;
		try {
			dateInMilis = getTimeInMilis(createdAt);
			formatDate = getFormattedDate(dateInMilis, createdAt, formattedDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Returns null when createdAt cannot be parsed.
		return formatDate;
	}

}
