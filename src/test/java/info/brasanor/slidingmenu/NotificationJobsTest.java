/*
 * Robolectric tests that sign in against the stub server held by AppTest and check the app's
 * notifications from both ends. One end is the Notifications screen, which lists the user's
 * notifications and marks one read once its message is acknowledged. The other is
 * MyFirebaseMessagingService, which turns a data message into a system notification and refreshes
 * the stored balance. Each test goes through the AppTest helpers (signInToMain, drawer,
 * nextActivity, open, waitUntil, db) and polls with waitUntil wherever the app works off the
 * test's thread. The title and status helpers build a fresh row view from the list's adapter to
 * read what that row would show.
 */
package info.brasanor.slidingmenu;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Map;

import firebase.MyFirebaseMessagingService;
import payit.et.wallet.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Notifications: the list from the server (drawer) and a Firebase message that raises a notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobsTest extends AppTest {

	/**
	 * Two notifications are seeded for retailer1; after the first is acknowledged, the list keeps
	 * both rows and only the first loses its "New" status.
	 */
	@Test
	public void notificationsScreenListsTheServersNotificationsForTheUser() throws Exception {
		drawer(signInToMain("retailer1"), "Notifications");
		Intent next = nextActivity(5);
		assertEquals(Notifications.class.getName(), next.getComponent().getClassName());
		Notifications screen = open(next);
		ListView list = screen.findViewById(R.id.notifications);
		// The adapter is only there once the list has loaded, so the test waits up to 10 for it
		// before counting rows.
		waitUntil(() -> list.getAdapter() != null, 10);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Order approved", title(list, 0));
		assertEquals("Welcome", title(list, 1));

		// reading one: its message is shown, and after OK the list still holds both, that one read
		list.performItemClick(null, 0, 0);
		// The click opens the message as a support AlertDialog, the latest dialog shown; pressing
		// its OK button is what marks the notification read.
		AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
		message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work that OK posted to the main looper, so the list is updated before the
		// statuses are read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		// getView with a null convertView builds a new row from the adapter's current data rather
		// than reusing a laid-out child.
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("", ((TextView) first.findViewById(R.id.status)).getText().toString());
		assertEquals("New", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.status)).getText().toString());
	}

	@Test
	public void firebaseMessageRaisesANotificationThatOpensNotificationsAndRefreshesTheBalance() throws Exception {
		signInToMain("retailer1");
		db().setCreditBalance("0.00"); // the balance shown is stale
		// setupService creates the service and runs its onCreate, as the system would before a
		// message arrives.
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		// A data message carrying an id, a picture address on the stub server, a title and a body;
		// the last test sends one without the url key.
		service.onMessageReceived(new RemoteMessage(Map.of("id", "7", "url", server.baseUrl() + "files/logo_1.png",
				"title", "New stock", "message", "Vouchers of 10 are back in stock")));
		ShadowNotificationManager manager = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		waitUntil(() -> manager.size() > 0, 10);
		Notification shown = manager.getAllNotifications().get(0);
		assertEquals("New stock", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Vouchers of 10 are back in stock", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The content intent is a PendingIntent; its shadow gives back the intent it wraps, which
		// must start Notifications.
		assertEquals(Notifications.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
		waitUntil(() -> "1500.00".equals(db().getcreditlimit()), 10); // the balance call runs off the main thread
		// window_name is the home screen's balance view, reached through a static field; the
		// refreshed 1500.00 is shown with " ETB" appended.
		assertEquals("1500.00 ETB", TicketSale2Fragment.window_name.getText().toString());
	}

	private static String title(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.title)).getText().toString();
	}

	/**
	 * The read mark must outlive the screen: a second, separately started Notifications shows the
	 * first row without "New".
	 */
	@Test
	public void unreadNotificationsAreMarkedNewUntilRead() throws Exception {
		drawer(signInToMain("retailer1"), "Notifications");
		ListView list = ((Notifications) open(nextActivity(5))).findViewById(R.id.notifications);
		waitUntil(() -> list.getAdapter() != null, 10);
		assertEquals("New", status(list, 0));
		assertEquals("New", status(list, 1));
		list.performItemClick(null, 0, 0);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// opened again: the one read is no longer new
		ListView again = ((Notifications) open(new Intent(RuntimeEnvironment.getApplication(), Notifications.class)))
				.findViewById(R.id.notifications);
		waitUntil(() -> again.getAdapter() != null, 10);
		assertEquals("Order approved", title(again, 0));
		// Row 0 is still "Order approved", so the empty status belongs to the notification that
		// was read.
		assertEquals("", status(again, 0));
		assertEquals("New", status(again, 1));
	}

	/**
	 * Same message path as above, without a url key and without a home screen: the notification
	 * must still appear and the stored balance must still be refreshed.
	 */
	@Test
	public void firebaseMessageWithoutImageRaisesANotificationWhileTheHomeScreenIsClosed() throws Exception {
		signIn("retailer1", "pass123");
		// Only waits, up to 60, for sign-in to start its next activity; that activity is never
		// opened.
		nextActivity(60);
		TicketSale2Fragment.window_name = null; // the push started the app: no home screen in this process
		db().setCreditBalance("0.00");
		MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
		service.onMessageReceived(new RemoteMessage(Map.of("id", "8", "title", "Hello", "message", "No picture here")));
		ShadowNotificationManager manager = shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE));
		waitUntil(() -> manager.size() > 0, 10);
		assertEquals("Hello", manager.getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// With window_name null there is nowhere to show the balance, yet the server's 1500.00
		// must still reach the database.
		waitUntil(() -> "1500.00".equals(db().getcreditlimit()), 10);
	}

	private static String status(ListView list, int row) {
		return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.status)).getText().toString();
	}
}
