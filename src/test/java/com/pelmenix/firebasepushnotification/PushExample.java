/*
 * Shared helpers plus one runnable scenario. startGame must run before push: it registers the
 * launch activity that tap intents are expected to target and fakes the process list read by
 * isAppIsInBackground. It also resets the static broadcast list. run reads the system properties
 * push (a JSON object), state and body, delivers one push and prints every observable effect.
 */
package com.pelmenix.firebasepushnotification;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Does the host's part for one push: the game (its launch activity, foreground or background) and
 * Firebase (a RemoteMessage built from a Bundle, handed to onMessageReceived). Then prints what the
 * phone and the game got. Run by the README's start command, not by the test command; the tests
 * use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

	/**
	 * The component class name the tests expect on tap intents.
	 */
	static final String GAME_ACTIVITY = "com.unity3d.player.UnityPlayerActivity";

	/** Messages of the pushNotification broadcasts since the last {@link #startGame}. */
	static final List<String> broadcasts = new ArrayList<>();

	/**
	 * A single static receiver, so it can be unregistered and registered again.
	 * LocalBroadcastManager keeps duplicate registrations, so registering twice would record each
	 * broadcast twice.
	 */
	private static final BroadcastReceiver RECEIVER = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent.getStringExtra("message"));
		}
	};

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Registers the game's launch activity, sets the app's state and listens to the broadcast. */
	static void startGame(boolean foreground) {
		Context context = context();
		String pkg = context.getPackageName();
		ComponentName game = new ComponentName(pkg, GAME_ACTIVITY);
		ShadowPackageManager packageManager = shadowOf(context.getPackageManager());
		packageManager.addActivityIfNotPresent(game);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		packageManager.addIntentFilterForActivity(game, launcher);

		// The package list names this app, which is what isAppIsInBackground matches on.
		// IMPORTANCE_CACHED is a non-foreground value, so the app reads as in the background.
		RunningAppProcessInfo process = new RunningAppProcessInfo(pkg, 1, new String[] {pkg});
		process.importance = foreground ? RunningAppProcessInfo.IMPORTANCE_FOREGROUND
				: RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));

		broadcasts.clear();
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		// Unregistering a receiver that is not registered does nothing, so the first call is
		// harmless.
		broadcastManager.unregisterReceiver(RECEIVER);
		broadcastManager.registerReceiver(RECEIVER, new IntentFilter(Config.PUSH_NOTIFICATION));
	}

	/** Delivers a push as Firebase does: data keys, and a notification body when not null. */
	static void push(Map<String, String> data, String body) {
		Bundle bundle = new Bundle();
		// Every entry becomes a string extra, the form a Firebase data payload takes.
		data.forEach(bundle::putString);
		if (body != null) {
			// With gcm.n.e set to "1", RemoteMessage.getNotification() returns a notification
			// whose body is gcm.n.body. Without it, the push is data-only.
			bundle.putString("gcm.n.e", "1");
			bundle.putString("gcm.n.body", body);
		}
		// setupService builds and creates a fresh service for each push, and onMessageReceived
		// then runs on the test thread.
		Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(bundle));
		// LocalBroadcastManager delivers through a main-looper handler, so broadcasts stay empty
		// until the looper is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<Notification> notifications() {
		// Lists only the notifications still posted; a post under an ID already in use replaces
		// the older one.
		return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	static Intent tapIntent(Notification notification) {
		// The intent the PendingIntent was created with, as Robolectric records it.
		return shadowOf(notification.contentIntent).getSavedIntent();
	}

	static List<String> unityMessages() {
		List<String> messages = new ArrayList<>();
		// Collects, in order, the lines the UnityPlayer class logs under that tag.
		ShadowLog.getLogsForTag("UnityPlayer").forEach(log -> messages.add(log.msg));
		return messages;
	}

	@Test
	public void run() throws Exception {
		// A missing property gives "{}", that is, a push with no data keys.
		JSONObject json = new JSONObject(System.getProperty("push", "{}"));
		Map<String, String> data = new LinkedHashMap<>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();) {
			String key = keys.next();
			data.put(key, json.getString(key));
		}
		// Any state other than exactly "foreground", including none, means background.
		startGame("foreground".equals(System.getProperty("state")));
		// Without a body property, null is passed and the push is data-only.
		push(data, System.getProperty("body"));

		for (Notification notification : notifications()) {
			Intent tap = tapIntent(notification);
			System.out.println("NOTIFICATION title=" + notification.extras.getString(Notification.EXTRA_TITLE)
					+ " text=" + notification.extras.getString(Notification.EXTRA_TEXT)
					+ " picture=" + (notification.extras.get(Notification.EXTRA_PICTURE) != null)
					+ "\n  tap: action=" + tap.getAction() + " data=" + tap.getData()
					+ " component=" + tap.getComponent() + " extras=" + tap.getExtras());
		}
		broadcasts.forEach(message -> System.out.println("BROADCAST " + Config.PUSH_NOTIFICATION + " message=" + message));
		unityMessages().forEach(message -> System.out.println("UNITY " + message));
		// Prints the stored preferences and both static counters, which are what later pushes
		// depend on.
		System.out.println("STORED " + PreferenceManager.getDefaultSharedPreferences(context()).getAll()
				+ " NOTIFICATION_ID=" + MyFirebaseMessagingService.NOTIFICATION_ID
				+ " NOTIFICATION_COUNT=" + Config.NOTIFICATION_COUNT);
	}
}
