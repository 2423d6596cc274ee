/*
 * Robolectric tests that drive MyFirebaseMessagingService through PushExample's helpers. Each test
 * calls startGame first, to set the foreground or background state and empty the broadcast list.
 * It then calls push and checks the posted notifications, their tap intents, the local broadcasts,
 * the UnityPlayer log lines and the default shared preferences. Static counters and preferences
 * are read before or reset within a test, so the checks do not depend on the order the tests run
 * in.
 */
package com.pelmenix.firebasepushnotification;

import static com.pelmenix.firebasepushnotification.PushExample.broadcasts;
import static com.pelmenix.firebasepushnotification.PushExample.context;
import static com.pelmenix.firebasepushnotification.PushExample.notifications;
import static com.pelmenix.firebasepushnotification.PushExample.push;
import static com.pelmenix.firebasepushnotification.PushExample.startGame;
import static com.pelmenix.firebasepushnotification.PushExample.tapIntent;
import static com.pelmenix.firebasepushnotification.PushExample.unityMessages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

	private final String pkg = context().getPackageName();

	private SharedPreferences preferences() {
		return PreferenceManager.getDefaultSharedPreferences(context());
	}

	/**
	 * Asserting exactly one notification also proves that each later push replaced the earlier one
	 * rather than adding a second.
	 */
	private Intent onlyTapIntent() {
		assertEquals(1, notifications().size());
		return tapIntent(notifications().get(0));
	}

	@Test
	public void notificationPushIsBroadcastInForegroundOnly() {
		startGame(true);
		push(Map.of(), "Hello");
		assertEquals(List.of("Hello"), broadcasts);

		// In the background a notification-only push gives neither a broadcast nor a posted
		// notification from this code.
		startGame(false);
		push(Map.of(), "Hello");
		assertTrue(broadcasts.isEmpty());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void backgroundDataPushShowsNotificationForFirstKnownKey() {
		startGame(false);
		int count = Config.NOTIFICATION_COUNT;
		// The data holds both challengedata and updateData, and the asserts expect CHALLENGE.
		// Map.of has no fixed order, so the result comes from the service's own key precedence,
		// not from the order the keys are given in.
		push(Map.of("challengedata", "abc", "updateData", "v2", "title", "Duel", "message", "Bob challenges you"), null);

		Notification notification = notifications().get(0);
		assertEquals("Duel", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Bob challenges you", notification.extras.getString(Notification.EXTRA_TEXT));
		Intent tap = onlyTapIntent();
		assertEquals(pkg + ".CHALLENGE", tap.getAction());
		assertEquals(PushExample.GAME_ACTIVITY, tap.getComponent().getClassName());
		assertEquals("Bob challenges you", tap.getStringExtra("message"));
		String pushData = tap.getStringExtra("PushData");
		// The pattern accepts the challenge data, a pipe and any run of digits. It checks only
		// that the suffix is numeric, not its value. The same string must also sit under pkg +
		// ".CHALLENGE" and in the preferences.
		assertTrue(pushData, pushData.matches("abc\\|\\d+"));
		assertEquals(pushData, tap.getStringExtra(pkg + ".CHALLENGE"));
		assertEquals(pushData, preferences().getString(Config.CHALLENGE_DATA, null));
		assertEquals(0, MyFirebaseMessagingService.NOTIFICATION_ID);
		// count is read before the push, so this holds whatever earlier tests left in the static
		// field.
		assertEquals(count + 1, Config.NOTIFICATION_COUNT);

		push(Map.of("updateData", "v2"), null);
		tap = onlyTapIntent();
		assertEquals(pkg + ".UPDATEGAME", tap.getAction());
		assertEquals("v2", tap.getStringExtra("PushData"));
		// The static ID follows the kind of the last push: 0 after a challenge, 1 after an update,
		// and -1 after a plain message at 231.
		assertEquals(1, MyFirebaseMessagingService.NOTIFICATION_ID);

		push(Map.of("message", "plain"), null);
		tap = onlyTapIntent();
		assertNull(tap.getAction());
		assertEquals("plain", tap.getStringExtra("message"));
		assertEquals(-1, MyFirebaseMessagingService.NOTIFICATION_ID);
	}

	@Test
	public void bigIconUrlShowsThePictureWhenItCanBeFetched() throws Exception {
		// Port 0 lets the system pick a free port, which is read back at 245.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/icon.png", exchange -> {
			// A length of 0 sends the body chunked, so the PNG size need not be known beforehand.
			exchange.sendResponseHeaders(200, 0);
			try (OutputStream body = exchange.getResponseBody()) {
				ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", body);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			startGame(false);
			push(Map.of("updateData", "v2", "bigIconURL", base + "/icon.png"), null);
			assertNotNull(notifications().get(0).extras.get(Notification.EXTRA_PICTURE));

			// No context serves /missing.png, so the server answers 404 and the picture is absent.
			// The size of 1 shows the second post replaced the first.
			push(Map.of("updateData", "v2", "bigIconURL", base + "/missing.png"), null);
			assertEquals(1, notifications().size());
			assertNull(notifications().get(0).extras.get(Notification.EXTRA_PICTURE));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void foregroundDataPushGoesToUnity() {
		startGame(true);
		// A stale value is stored first so that the assert at 264 proves a foreground challenge
		// push removes it.
		preferences().edit().putString(Config.CHALLENGE_DATA, "old").commit();
		push(Map.of("challengedata", "abc"), null);
		assertTrue(unityMessages().get(0), unityMessages().get(0).matches("OnNewIntent\\.onNewIntent: abc\\|\\d+"));
		assertNull(preferences().getString(Config.CHALLENGE_DATA, null));
		assertTrue(broadcasts.isEmpty());
		assertTrue(notifications().isEmpty());

		// In the foreground a plain message both reaches Unity and is broadcast, unlike the
		// challenge push above.
		push(Map.of("message", "hi"), null);
		assertEquals("OnNewIntent.onNewIntent: hi", unityMessages().get(1));
		assertEquals(List.of("hi"), broadcasts);
	}

	@Test
	public void storePushOpensPlayStoreAppOrWeb() {
		startGame(false);
		push(Map.of(Config.GOOGLE_PLAY_STORE, "com.example.game"), null);
		assertEquals("https://play.google.com/store/apps/details?id=com.example.game",
				onlyTapIntent().getDataString());
		assertEquals("com.example.game", preferences().getString(Config.GOOGLE_PLAY_STORE, null));

		PackageInfo store = new PackageInfo();
		store.packageName = "com.android.vending";
		shadowOf(context().getPackageManager()).installPackage(store);
		startGame(true);
		push(Map.of(Config.GOOGLE_PLAY_STORE, "com.example.game"), null);
		assertEquals("market://details?id=com.example.game", onlyTapIntent().getDataString());
	}

	@Test
	public void badValueShowsNothing() {
		startGame(false);
		// The push carries the unexpected is_background value "maybe"; the test expects no
		// notification at all.
		push(Map.of("is_background", "maybe", "updateData", "v2"), null);
		assertTrue(notifications().isEmpty());
	}
}
