/*
 * Receives Firebase Cloud Messaging messages and either turns them into tray notifications or
 * passes them straight to the running Unity player. A notification payload is only handled when
 * NotificationUtils.isAppIsInBackground returns false. A data payload has its string map turned
 * into a JSONObject and sent to handleDataMessage, which picks a branch by which known key is
 * present. When the app counts as backgrounded, that branch builds an Intent for the package's
 * launch activity carrying the payload, saves the payload in the default SharedPreferences and
 * shows a text or big-image notification. Otherwise it forwards the payload through
 * UnityPlayer.UnitySendMessage.
 */
package com.pelmenix.firebasepushnotification;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();

	private NotificationUtils notificationUtils;
	/**
	 * Shared static set per data message before a notification is shown: -1 when no key matches, 0
	 * challenge, 4 challenge reply, 2 deep link, 1 update, 3 Play Store; it always holds the value
	 * from the most recent data message.
	 */
	public static int NOTIFICATION_ID;
	
	/**
	 * A message can carry both payload kinds, and then both blocks below run, the notification one
	 * first.
	 */
	@Override
	public void onMessageReceived(RemoteMessage message) {
		
		System.out.println("=======FireBase onMessageReceived================");

	
		Log.e(TAG, "From: " + message.getFrom());

		if (message == null)
			return;

		// Check if message contains a notification payload.
		if (message.getNotification() != null) {
			System.out.println("=======FireBase onMessageReceived notification payload type not Data payload type================");
			Log.e(TAG, "Notification Body: " + message.getNotification().getBody());
			handleNotification(message.getNotification().getBody());
		}

		// Check if message contains a data payload.
		if (message.getData().size() > 0) {
			System.out.println("=======FireBase onMessageReceived Data payload type not notification payload type================");
			Log.e(TAG, "Data Payload: " + message.getData().toString());
			

			try {	
				System.out.println("map 000000");
				
				
				// Every value in this map is a string, so is_background arrives as text and
				// JSONObject.getBoolean only accepts "true" or "false" there; any other text
				// throws JSONException, which is caught in handleDataMessage.
				Map<String, String> params = message.getData();
				System.out.println("map 1111111:"+params.toString());
				
				// If conversion fails, jsonize yields "{}". In the background case that shows a
				// notification titled "Title" with text "Message". In the foreground case
				// "Message" goes to Unity and is broadcast.
				String mes = jsonize(params);
				System.out.println("map 2222222:"+mes);
				JSONObject json = new JSONObject(mes);
				

				handleDataMessage(json);
			} catch (JSONException e) {
				System.out.println("Exception====="+e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Serialises the data map through JSONObject; on any exception it logs and returns an empty
	 * object string so the caller still parses valid JSON.
	 */
	private String jsonize(Map<String, String> map) {
		try {
		   return new JSONObject(map).toString();
		} catch (Exception e) {
		   Log.e(TAG, "Error creating JSON"+e.getMessage());
		   return "{}";
		}
	}

	/**
	 * Only acts when isAppIsInBackground returns false: it broadcasts the body under the extra
	 * "message" to local receivers of Config.PUSH_NOTIFICATION and plays a sound; the other branch
	 * only logs.
	 */
	private void handleNotification(String message) {

		System.out.println("=======FireBase handleNotification called 000000================");

		if (!NotificationUtils.isAppIsInBackground(getApplicationContext())) {
			// app is in foreground, broadcast the push message
			System.out.println("=======FireBase handleNotification 1111111================");
			Intent pushNotification = new Intent(Config.PUSH_NOTIFICATION);
			pushNotification.putExtra("message", message);
			LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

			// play notification sound
			NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
			notificationUtils.playNotificationSound();
		} else {

			System.out.println("=======FireBase handleNotification 22222222================");
		}
	}

	private void handleDataMessage(JSONObject json) {

		System.out.println("=======FireBase handleDataMessage called================" + json.toString());
		Log.e(TAG, "push json: " + json.toString());

		try {

			System.out.println("jsonData====="+json.toString());

			// Absent fields fall back to placeholders, and is_background defaults to true although
			// it is only logged; a missing bigIconURL gives "" and so selects the text-only
			// notification later.
			String title = json.has("title") ? json.getString("title") : "Title";
			String message = json.has("message") ? json.getString("message") : "Message";
			boolean isBackground = json.has("is_background") ? json.getBoolean("is_background") : true;
			String imageUrl = json.has("bigIconURL") ? json.getString("bigIconURL") : "";
			String timestamp =json.has("timestamp")?json.getString("timestamp"):"Timestamp";
			Log.e(TAG, "title: " + title);
			Log.e(TAG, "message: " + message);
			Log.e(TAG, "isBackground: " + isBackground);
			Log.e(TAG, "imageUrl: " + imageUrl);
			Log.e(TAG, "timestamp: " + timestamp);
			
			// The Play Store key is checked before the background test, so this notification is
			// shown whatever the app state and every other payload key is ignored.
			if(json.has(Config.GOOGLE_PLAY_STORE)) {
				showGooglePlayStoreNotification(json,title,message,imageUrl,timestamp);
				return;
			}

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = sharedPreferences.edit();
			// Reset first so a message matching none of the keys below leaves -1 rather than the
			// previous message's value.
			NOTIFICATION_ID = -1;//default set to -1
			if (NotificationUtils.isAppIsInBackground(getApplicationContext())) {
				// app is in background, show the message in the notification tray

				String mainClass = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()).getComponent().getClassName();
				// Targets the package's launcher activity explicitly; if getLaunchIntentForPackage
				// yields no intent, the resulting exception is caught at the end and no
				// notification is shown.
				ComponentName componentName = new ComponentName(getApplicationContext().getPackageName(), mainClass);
				Intent resultIntent = new Intent().setComponent(componentName);
				resultIntent.putExtra("message", message);

				// Only the first matching key in this order is used: challenge, reply, deep link,
				// update. A payload with both challengedata and updateData is treated as a
				// challenge only.
				if(json.has(Config.CHALLENGE_DATA)) {
					//For challenge push data
					
					editor.remove(Config.CHALLENGE_DATA);
					// The stored entry is removed and committed before the new value is put and
					// committed, so the key holds only this message's payload.
					editor.commit();
					
					// The returned value has "|" and the current time in milliseconds appended,
					// e.g. "abc" becomes "abc|" followed by the millis.
					String challengeData = getChallengeData(json);
					resultIntent.putExtra("PushData",challengeData);
					NOTIFICATION_ID = 0;
					// The same package-qualified string serves as both the action and an extra key
					// carrying the payload a second time.
					resultIntent.setAction(getApplicationContext().getPackageName()+".CHALLENGE");
					resultIntent.putExtra(getApplicationContext().getPackageName()+".CHALLENGE",challengeData);
					
					editor.putString(Config.CHALLENGE_DATA,challengeData);
					editor.commit();
					
					
				}else if(json.has(Config.CHALLENGE_REPLY_DATA)) {
					//For challenge reply push data
					
					editor.remove(Config.CHALLENGE_REPLY_DATA);
					editor.commit();
					String challengeReplyData = getChallengeReplyData(json);
					resultIntent.putExtra("PushData", challengeReplyData);
					NOTIFICATION_ID = 4;
					resultIntent.setAction(getApplicationContext().getPackageName()+".CHALLENGE_REPLY");
					resultIntent.putExtra(getApplicationContext().getPackageName()+".CHALLENGE_REPLY",challengeReplyData);

					editor.putString(Config.CHALLENGE_REPLY_DATA,challengeReplyData);
					editor.commit();
					
					
				}else if(json.has(Config.INTERNAL_DEEP_LINKING_DATA)){
					//For internal deep linking push data
					
					editor.remove(Config.INTERNAL_DEEP_LINKING_DATA);
					editor.commit();
					String deepLinkingData = getInternalDeepLinkingData(json);
					resultIntent.putExtra("PushData", deepLinkingData);
					NOTIFICATION_ID = 2;
					resultIntent.setAction(getApplicationContext().getPackageName()+".INTERNAL_DEEPLINKING");
					resultIntent.putExtra(getApplicationContext().getPackageName()+".INTERNAL_DEEPLINKING",deepLinkingData);

					editor.putString(Config.INTERNAL_DEEP_LINKING_DATA,deepLinkingData);
					editor.commit();
					
				}else if(json.has(Config.UPDATE_DATA)){
					//For update the game push data
					
					editor.remove(Config.UPDATE_DATA);
					editor.commit();
					
					String updateData = getUpdateData(json);
					resultIntent.putExtra("PushData",updateData);
					NOTIFICATION_ID = 1;
					resultIntent.setAction(getApplicationContext().getPackageName()+".UPDATEGAME");
					resultIntent.putExtra(getApplicationContext().getPackageName()+".UPDATEGAME",updateData);

					editor.putString(Config.UPDATE_DATA,updateData);
					editor.commit();
				}
			

				// An empty or missing image URL selects the text-only notification; any other
				// value is passed on for the big-image layout.
				if (TextUtils.isEmpty(imageUrl)) {
					showNotificationMessage(getApplicationContext(), title, message, timestamp, resultIntent);
				} else {
					showNotificationMessageWithBigImage(getApplicationContext(), title, message, timestamp,
							resultIntent, imageUrl);
				}
			} else {

				// Foreground path: challenge and reply payloads go to Unity with the timestamp
				// suffix; deep-link and update payloads only clear their stored entry; anything
				// else falls to the final branch.
				if(json.has(Config.CHALLENGE_DATA)) {
					//For challenge push data
					editor.remove(Config.CHALLENGE_DATA);
					editor.commit();
					UnityPlayer.UnitySendMessage("OnNewIntent", "onNewIntent", getChallengeData(json));
					
				}else if(json.has(Config.CHALLENGE_REPLY_DATA)) {
					//For challenge reply push data
					
					editor.remove(Config.CHALLENGE_REPLY_DATA);
					editor.commit();
					UnityPlayer.UnitySendMessage("OnNewIntent","onNewIntent",getChallengeReplyData(json));
					
				}else if(json.has(Config.INTERNAL_DEEP_LINKING_DATA)){
					//For internal deep linking push data
					
					editor.remove(Config.INTERNAL_DEEP_LINKING_DATA);
					editor.commit();
					// Nothing to do
					
				}else if(json.has(Config.UPDATE_DATA)){
					//For update the game push data					
					editor.remove(Config.UPDATE_DATA);
					editor.commit();
					
					// Nothing to do
				}else {
					// app is in foreground, pass the message to the game and broadcast it

					UnityPlayer.UnitySendMessage("OnNewIntent", "onNewIntent", message);

					// Mirrors handleNotification: local broadcast with the extra "message",
					// followed by a sound.
					Intent pushNotification = new Intent(Config.PUSH_NOTIFICATION);
					pushNotification.putExtra("message", message);
					LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

					// play notification sound
					NotificationUtils notificationUtils = new NotificationUtils(getApplicationContext());
					notificationUtils.playNotificationSound();
				}
				
			}
		} catch (JSONException e) {
			// Any failure ends handling of this message after logging; nothing is shown or
			// forwarded.
			Log.e(TAG, "Json Exception: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
		}
	}
	
	/**
	 * The Play Store value is taken as an application id and opened through an ACTION_VIEW intent
	 * from the notification.
	 */
	private void showGooglePlayStoreNotification(JSONObject json,String title,String message,String imageUrl,String timestamp) {
		
		try {
			
			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.remove(Config.GOOGLE_PLAY_STORE);
			editor.commit();
			
			System.out.println("GooglePlayStoreData============"+json.getString(Config.GOOGLE_PLAY_STORE));
			
			String url = json.getString(Config.GOOGLE_PLAY_STORE);
			
			try{
				getApplicationContext().getPackageManager().getPackageInfo("com.android.vending", 0);
				url = "market://details?id="+url;
			} catch (Exception e) {
				url = "https://play.google.com/store/apps/details?id="+url;
			}
			String mainClass = getApplicationContext().getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName()).getComponent().getClassName();
			ComponentName componentName = new ComponentName(getApplicationContext().getPackageName(), mainClass);
			Intent resultIntent = new Intent().setComponent(componentName);
			resultIntent.putExtra("message", message);
			
						
			Intent googleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK is needed because the intent is started from outside an activity.
			googleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);		
			
			// Set only after the URL and intents are built, so a failure before this line leaves
			// NOTIFICATION_ID at its previous value.
			NOTIFICATION_ID = 3;
			editor.putString(Config.GOOGLE_PLAY_STORE,json.getString(Config.GOOGLE_PLAY_STORE));
			editor.commit();
			
			if (TextUtils.isEmpty(imageUrl)) {
				showNotificationMessage(getApplicationContext(), title, message, timestamp, googleIntent);
			} else {
				showNotificationMessageWithBigImage(getApplicationContext(), title, message, timestamp, googleIntent, imageUrl);
			}
				
		} catch (JSONException e) {
			Log.e(TAG, "Json Exception: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
		}
	}
	
	/**
	 * A missing key gives "" with no timestamp suffix; only a found value gets "|" and the millis.
	 */
	private String getChallengeData(JSONObject json) {
		String challengedata = "" ;
		try {
			challengedata = json.getString(Config.CHALLENGE_DATA);
			challengedata = challengedata+"|"+System.currentTimeMillis();
		} catch (JSONException ignore) {

		}
		return challengedata;
	}
	
	/**
	 * Same rule as getChallengeData: missing key gives "", otherwise the value plus "|" and the
	 * current millis.
	 */
	private String getChallengeReplyData(JSONObject json) {
		String challengereplyData = "" ;
		try {
			challengereplyData = json.getString(Config.CHALLENGE_REPLY_DATA);
			challengereplyData = challengereplyData+"|"+System.currentTimeMillis();
		} catch (JSONException ignore) {

		}
		return challengereplyData;
	}
	
	/**
	 * No timestamp suffix here; a missing key yields "".
	 */
	private String getInternalDeepLinkingData(JSONObject json) {
		String internaldeeplinking = "";
		try {
			internaldeeplinking = json.getString(Config.INTERNAL_DEEP_LINKING_DATA);
		} catch (JSONException ignore) {

		}
		return internaldeeplinking;
	}
	
	/**
	 * Returns the raw value or "" when the key is missing, without a suffix.
	 */
	private String getUpdateData(JSONObject json) {
		String updatedata = "";
		try {
			updatedata = json.getString(Config.UPDATE_DATA);
		} catch (JSONException ignore) {

		}
		return updatedata;
	}


	/**
	 * Showing notification with text only
	 */
	private void showNotificationMessage(Context context, String title, String message, String timeStamp,
			Intent intent) {

		System.out.println("=======FireBase createTheNotification with textonly================");

		// The field is replaced on every call, so it refers only to the latest notification's
		// helper.
		notificationUtils = new NotificationUtils(context);

		// setFlags replaces any flags the caller set, so the Play Store intent ends up with
		// NEW_TASK and CLEAR_TASK only.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// The notification must be built by createTheNotification before showTextNotification
		// displays it.
		notificationUtils.createTheNotification(title, message, timeStamp, intent);

		notificationUtils.showTextNotification();
		
		// The shared Config counter is increased once per notification shown, after display
		// succeeds.
		Config.NOTIFICATION_COUNT++;
	}

	/**
	 * Showing notification with text and image
	 */
	private void showNotificationMessageWithBigImage(Context context, String title, String message, String timeStamp,
			Intent intent, String imageUrl) {

		System.out.println("=======FireBase createTheNotification with BigImage================");

		// As in the text-only variant, a fresh helper replaces the field each time.
		notificationUtils = new NotificationUtils(context);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// The image URL is given at build time; showNotificationBigImage then displays what was
		// built.
		notificationUtils.createTheNotification(title, message, timeStamp, intent, imageUrl);

		notificationUtils.showNotificationBigImage();
		
		// Increments the same shared counter as the text-only path.
		Config.NOTIFICATION_COUNT++;
	}

}
