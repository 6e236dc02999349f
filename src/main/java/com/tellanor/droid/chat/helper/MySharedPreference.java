package com.tellanor.droid.chat.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.tellanor.droid.chat.utils.ChatLogUtils;

/**
 * Stores chat counters and ids in a preference file whose name the caller passes in. Save and get
 * must use the same name to see the same values.
 */
public class MySharedPreference {

	private static final String TAG = "MySharedPreference";
	/**
	 * These static fields are replaced on every call and keep no state between calls.
	 */
	private static SharedPreferences sharedPreferences;
	private static SharedPreferences.Editor editor;

	/***
	 * Function to save new messages count
	 * 
	 * @param context
	 * @param numMessages
	 * @param SP_STRING_CONST
	 */
	public static void saveNewMessagesCount(Context context, int numMessages,
			String SP_STRING_CONST) {
		ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside saveNewMessagesCount");
		sharedPreferences = context.getSharedPreferences(SP_STRING_CONST,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		editor.putInt("numMessages", numMessages);

		// commit() writes to disk synchronously, so the value is stored before this method
		// returns.
		editor.commit();
		ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside saveNewMessagesCount");
	}

	/***
	 * Function to get new messages count
	 * 
	 * @param context
	 * @param SP_STRING_CONST
	 */
	public static int getNewMessagesCount(Context context, String SP_STRING_CONST) {

		sharedPreferences = context.getSharedPreferences(SP_STRING_CONST,
				Context.MODE_PRIVATE);
		// Returns 0 when no count has been saved in this file.
		return sharedPreferences.getInt("numMessages", 0);
	}

	/***
	 * Function to save socket id
	 * 
	 * @param context
	 * @param socketId
	 * @param SP_STRING_CONST
	 */
	public static void saveSocketId(Context context, String socketId,
			String SP_STRING_CONST) {
		ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside saveSocketId");
		sharedPreferences = context.getSharedPreferences(SP_STRING_CONST,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		editor.putString("socketId", socketId);

		editor.commit();
		ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside saveSocketId");
	}

	/***
	 * Function to get socket id
	 * 
	 * @param context
	 * @param SP_STRING_CONST
	 */
	public static String getSocketId(Context context, String SP_STRING_CONST) {

		sharedPreferences = context.getSharedPreferences(SP_STRING_CONST,
				Context.MODE_PRIVATE);
		// Returns null when no socket id has been saved.
		return sharedPreferences.getString("socketId", null);
	}

	/***
	 * Function to save Version value
	 * 
	 * @param context
	 * @param versionValue
	 * @param SP_STRING_CONST
	 */
	public static void saveAppVersionValue(Context context, String versionValue,
			String SP_STRING_CONST) {
		ChatLogUtils.printLog(Log.VERBOSE, TAG, "inside saveAppVersionValue");
		sharedPreferences = context.getSharedPreferences(SP_STRING_CONST,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		editor.putString("versionValue", versionValue);

		editor.commit();
		ChatLogUtils.printLog(Log.VERBOSE, TAG, "outside saveAppVersionValue");
	}

	/***
	 * Function to get Version Value
	 * 
	 * @param context
	 * @param SP_STRING_CONST
	 */
	public static String getAppVersionValue(Context context, String SP_STRING_CONST) {

		sharedPreferences = context.getSharedPreferences(SP_STRING_CONST,
				Context.MODE_PRIVATE);
		// Returns null when no version value has been saved.
		return sharedPreferences.getString("versionValue", null);
	}

	/**
	 * Function to save last message id
	 * 
	 * @param context
	 * @param messageId
	 * @param SP_STRING_CONST
	 */
	public static void saveLastMessageId(Context context, int messageId,
			String SP_STRING_CONST) {
		ChatLogUtils.printLog(Log.VERBOSE, "MysharedPreference", "inside saveLastUserId");
		sharedPreferences = context.getSharedPreferences(SP_STRING_CONST,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		editor.putInt("messageId", messageId);

		editor.commit();
		ChatLogUtils.printLog(Log.VERBOSE, "MysharedPreference", "outside saveLastUserId");
	}

	/**
	 * Function to get last message id
	 * 
	 * @param context
	 * @param SP_STRING_CONST
	 */
	public static int getLastMessageId(Context context, String SP_STRING_CONST) {

		sharedPreferences = context.getSharedPreferences(SP_STRING_CONST,
				Context.MODE_PRIVATE);
		// Returns 0 when no message id has been saved, so 0 also means none.
		return sharedPreferences.getInt("messageId", 0);
	}

	/**
	 * Function to save last user id
	 * 
	 * @param context
	 * @param userId
	 * @param SP_STRING_CONST
	 */
	public static void saveLastUserId(Context context, int userId,
			String SP_STRING_CONST) {
		ChatLogUtils.printLog(Log.VERBOSE, "MysharedPreference", "inside saveLastUserId");
		sharedPreferences = context.getSharedPreferences(SP_STRING_CONST,
				Context.MODE_PRIVATE);
		editor = sharedPreferences.edit();

		editor.putInt("userId", userId);

		editor.commit();
		ChatLogUtils.printLog(Log.VERBOSE, "MysharedPreference", "outside saveLastUserId");
	}

	/**
	 * Function to get last user id
	 * 
	 * @param context
	 * @param SP_STRING_CONST
	 */
	public static int getLastUserId(Context context, String SP_STRING_CONST) {

		sharedPreferences = context.getSharedPreferences(SP_STRING_CONST,
				Context.MODE_PRIVATE);
		// Returns 0 when no user id has been saved.
		return sharedPreferences.getInt("userId", 0);
	}
}
