/*
 * Builds and posts Android notifications from what the last createTheNotification call stored, so
 * that call must come before either show method. newBuilder turns the stored title, message, time
 * stamp and tap intent into a builder. notify then makes sure the channel exists and posts under a
 * fixed Config ID, so a second show of the same kind replaces the first instead of adding one.
 * playNotificationSound and the static background check use none of the stored state.
 */
package com.pelmenix.firebasepushnotification;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * Shows the tray notifications of the messaging service, plays its sound and tells whether the app
 * is in the background. createTheNotification keeps what the next show call posts.
 */
public class NotificationUtils {

	private static final String TAG = NotificationUtils.class.getSimpleName();
	private static final String CHANNEL_ID = "push_notifications";

	/**
	 * Used for the system services, for the app icon and as the owner of the tap PendingIntent.
	 */
	private final Context mContext;
	private String title;
	private String message;
	private String timeStamp;
	private Intent intent;
	private String imageUrl;

	public NotificationUtils(Context context) {
		this.mContext = context;
	}

	/**
	 * Passes a null image URL, so a call to this overload also drops any URL stored by an earlier
	 * five-argument call.
	 */
	public void createTheNotification(String title, String message, String timeStamp, Intent intent) {
		createTheNotification(title, message, timeStamp, intent, null);
	}

	public void createTheNotification(String title, String message, String timeStamp, Intent intent, String imageUrl) {
		this.title = title;
		this.message = message;
		this.timeStamp = timeStamp;
		this.intent = intent;
		this.imageUrl = imageUrl;
	}

	public void showTextNotification() {
		notify(Config.NOTIFICATION_ID, newBuilder());
	}

	/**
	 * A picture that cannot be fetched leaves the notification without it.
	 */
	public void showNotificationBigImage() {
		Notification.Builder builder = newBuilder();
		// Null when the fetch fails. For example, a path the server does not know gives a 404, so
		// openStream throws and the notification is posted as plain text.
		Bitmap bitmap = getBitmapFromURL(imageUrl);
		if (bitmap != null) {
			builder.setStyle(new Notification.BigPictureStyle().bigPicture(bitmap).setSummaryText(message));
		}
		notify(Config.NOTIFICATION_ID_BIG_IMAGE, builder);
	}

	private Notification.Builder newBuilder() {
		// Every notification uses request code 0, so intents that are equal apart from their
		// extras share one PendingIntent. FLAG_UPDATE_CURRENT then overwrites the older extras
		// with the newest ones. Android 12 targets must state mutability, hence FLAG_IMMUTABLE.
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// From Android O a notification without a channel is not shown, so the channel ID must be
		// given there. Older releases have no channels and use the plain constructor.
		Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? new Notification.Builder(mContext, CHANNEL_ID) : new Notification.Builder(mContext);
		// The small icon is the app's own launcher icon. It is taken from the application info, so
		// no drawable resource is needed.
		return builder.setSmallIcon(mContext.getApplicationInfo().icon)
				.setContentTitle(title)
				.setContentText(message)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.setWhen(getTimeMilliSec(timeStamp));
	}

	private void notify(int id, Notification.Builder builder) {
		NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel that already exists with the same values does nothing. Calling
			// this before every post keeps the channel present without tracking whether it was
			// made.
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push notifications",
					NotificationManager.IMPORTANCE_DEFAULT));
		}
		manager.notify(id, builder.build());
	}

	private Bitmap getBitmapFromURL(String strURL) {
		// try-with-resources closes the stream on both paths. A malformed URL and an HTTP error
		// status both arrive as IOException subclasses and give null. BitmapFactory also returns
		// null for bytes it cannot decode.
		try (InputStream input = new URL(strURL).openStream()) {
			return BitmapFactory.decodeStream(input);
		} catch (IOException e) {
			Log.e(TAG, "Image not loaded: " + e.getMessage());
			return null;
		}
	}

	/**
	 * The payload's time stamp in epoch milliseconds; anything else gives now.
	 */
	private static long getTimeMilliSec(String timeStamp) {
		try {
			// For example, "123" gives 123 ms past the epoch. "12:30" or null throws
			// NumberFormatException and falls back to the current time.
			return Long.parseLong(timeStamp);
		} catch (NumberFormatException e) {
			return System.currentTimeMillis();
		}
	}

	public void playNotificationSound() {
		// getRingtone can return null when no ringtone can be made for the URI. That case is
		// skipped quietly.
		Ringtone ringtone = RingtoneManager.getRingtone(mContext,
				RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		if (ringtone != null) {
			ringtone.play();
		}
	}

	/**
	 * True unless a running process of this app's package is in the foreground.
	 */
	public static boolean isAppIsInBackground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// A null list skips the loop and gives true, so an unknown state counts as background.
		List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
		if (processes != null) {
			for (ActivityManager.RunningAppProcessInfo process : processes) {
				// A foreground process counts only if its package list names this app. A process
				// of this app marked IMPORTANCE_CACHED, as in the tests, leaves the method
				// returning true.
				if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
						&& process.pkgList != null && Arrays.asList(process.pkgList).contains(context.getPackageName())) {
					return false;
				}
			}
		}
		return true;
	}
}
