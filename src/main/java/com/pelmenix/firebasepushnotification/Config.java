package com.pelmenix.firebasepushnotification;

public class Config {
	// broadcast receiver intent filters
	public static final String REGISTRATION_COMPLETE = "registrationComplete";
	public static final String PUSH_NOTIFICATION = "pushNotification";

	// id to handle the notification in the notification tray
	public static final int NOTIFICATION_ID = 100;
	public static final int NOTIFICATION_ID_BIG_IMAGE = 101;
	
	public static final String GOOGLE_PLAY_STORE = "GooglePlayStore";
	/**
	 * These four keys are data-payload keys and also SharedPreferences keys under which the service
	 * stores the last payload of that type.
	 */
	public static final String CHALLENGE_DATA = "challengedata";
	public static final String CHALLENGE_REPLY_DATA = "challengeReplyData";
	public static final String INTERNAL_DEEP_LINKING_DATA = "internalDeepLinkingData";
	public static final String UPDATE_DATA = "updateData";

	public static final String SHARED_PREF = "ah_firebase";

	public static final String TOPIC_GLOBAL = "global";
	
	/**
	 * Process-wide counter starting at 1, not a constant. The messaging service increments it once
	 * for each tray notification it shows.
	 */
	public static int NOTIFICATION_COUNT = 1;

}
