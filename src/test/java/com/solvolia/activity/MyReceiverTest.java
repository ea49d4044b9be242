/*
 * Drives the app's push receiver under Robolectric. push sends the custom-message broadcast with
 * the app's package as both category and target, and notifications reads back what the receiver
 * posted to the shadow NotificationManager. One test checks that the text before the first "$"
 * becomes the notification text and that the notification's intent leads to the message centre.
 * The other sets the per-user preferences under user id "101" that switch messages off, mute a
 * list of family ids and set a cutoff time, then counts which pushes still produce a notification.
 */
package com.solvolia.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solvolia.activity.message.MessageActivity;

import cn.jpush.android.api.JPushInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyReceiverTest {
	/**
	 * Each test gets a fresh server; the first test registers a user against it before pushing.
	 */
	@Rule
	public ServerState data = new ServerState();

	/** The broadcast the push service delivers for a custom message. */
	public static void push(String message) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Exactly one receiver must accept the broadcast, so a missing or doubled receiver entry
		// fails here, before any notification is checked.
		assertEquals(1, AppLauncher.broadcast(new Intent(JPushInterface.ACTION_MESSAGE_RECEIVED)
				.addCategory(app.getPackageName()).setPackage(app.getPackageName())
				.putExtra(JPushInterface.EXTRA_MESSAGE, message)));
	}

	public static List<Notification> notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void customMessageBecomesNotificationOpeningMessageCentre() throws Exception {
		Activity main = AppLauncher.register("ann@example.com", "secret1");
		push("bob invites you to Trip$300$2026-05-01 10:00:00");
		assertEquals(1, notifications().size());
		Notification n = notifications().get(0);
		// The notification's RemoteViews are inflated against the main activity so its layout text
		// can be read as an ordinary view.
		View shown = n.contentView.apply(main, null);
		assertEquals("bob invites you to Trip", ((TextView) shown.findViewById(R.id.lv_file_modify)).getText());
		// Sending the content intent stands for the user tapping the notification; the screen it
		// reaches must be the message centre.
		n.contentIntent.send();
		assertEquals(MessageActivity.class, AppLauncher.follow(main, 500, MessageActivity.class).getClass());
	}

	@Test
	public void offMutedOrOlderMessagesAreDropped() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the receiver reads these values on the next broadcast;
		// with "messageoff101" set to "1" even a fresh message yields no notification.
		app.getSharedPreferences("ndsuserInfo", 0).edit().putString("userId", "101")
				.putString("messageoff101", "1").commit();
		push("a$300$2026-05-01 10:00:00");
		assertEquals(0, notifications().size());
		// switched back on at noon, with family 300 muted
		app.getSharedPreferences("ndsuserInfo", 0).edit().putString("messageoff101", "")
				.putString("messageDate101", "2026-05-01 12:00:00").putString("nofamliyid101", "300,").commit();
		// Worked through: the cutoff is 12:00:00, so the 11:59:59 message is dropped although
		// family 200 is not muted; the 12:00:01 message of family 300 is dropped by the "300,"
		// list; only the 12:00:01 message of family 200 gets through, giving one notification.
		push("older$200$2026-05-01 11:59:59");
		push("muted$300$2026-05-01 12:00:01");
		assertEquals(0, notifications().size());
		push("newer$200$2026-05-01 12:00:01");
		assertEquals(1, notifications().size());
	}
}
