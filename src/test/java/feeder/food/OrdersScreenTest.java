/*
 * Checks OrdersScreen: the history of this device's orders and the status text each wait time
 * gives, and the details dialog. It also checks the ten-second reload that pauses while the screen
 * is stopped, and the error path, which must leave no connection open. Last, it checks
 * notifications of status changes, each sent once and flagged on the server. reload moves the main
 * looper's clock ten seconds, which fires the pending refresh, then settles the tasks it started.
 */
package feeder.food;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OrdersScreenTest extends AppCase {

	private static void reload() throws Exception {
		// idleFor advances the main looper's clock and runs whatever falls due in that time, here
		// the screen's next refresh.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		settle();
	}

	@Test
	public void historyListsThisDevicesOrdersNewestFirstAndReloadsEveryTenSeconds() throws Exception {
		order(DEVICE, 999);
		order("another device", 999);
		order(DEVICE, 999);
		// The controller is kept, unlike in start(), so the test can later pause, stop and restart
		// the screen.
		ActivityController<OrdersScreen> screen = Robolectric.buildActivity(OrdersScreen.class).setup();
		settle();
		OrdersScreen orders = screen.get();
		ListView list = orders.findViewById(R.id.historylistview);
		assertTrue(text(orders, R.id.message).startsWith("Your order history (refreshed "));
		// Order 2 belongs to another device and is left out; the rest come newest first, and wait
		// time 999 shows as "Waiting...".
		assertEquals(asList("YOUR ORDER HISTORY", "Order# 3  Waiting...  14.75 EUR", "Order# 1  Waiting...  14.75 EUR"), rows(list));

		sql("UPDATE mobileorders SET orderWaitTime = 20 WHERE orderId = 3");
		reload();
		// Index 1 because index 0 is the title row.
		assertEquals("Order# 3  Ready in about 20min  14.75 EUR", rows(list).get(1));

		// While the screen is stopped, reloads change nothing, so the 30 set next does not show
		// yet.
		screen.pause().stop();
		sql("UPDATE mobileorders SET orderWaitTime = 30 WHERE orderId = 3");
		reload();
		assertEquals("Order# 3  Ready in about 20min  14.75 EUR", rows(list).get(1));
		// After restart and resume the refresh runs again and picks up 30.
		screen.restart().resume();
		reload();
		assertEquals("Order# 3  Ready in about 30min  14.75 EUR", rows(list).get(1));
	}

	@Test
	public void historyWithoutItsServerTableSaysErrorListsNothingAndClosesItsConnection() throws Exception {
		// Taken before the failing load, so an equal count afterwards shows that the load closed
		// its connection.
		int before = sessions();
		sql("ALTER TABLE mobileorders RENAME TO mobileorders_away");
		try {
			OrdersScreen orders = start(OrdersScreen.class);
			assertTrue(text(orders, R.id.message).startsWith("Error loading orders: "));
			assertEquals(asList("YOUR ORDER HISTORY"), rows((ListView) orders.findViewById(R.id.historylistview)));
			assertEquals(before, sessions());
		} finally {
			sql("ALTER TABLE mobileorders_away RENAME TO mobileorders");
		}
	}

	@Test
	public void historyStatusFollowsTheWaitTime() throws Exception {
		// Orders 1 to 5 get these wait times in turn, so, newest first, 1001 reads as cancelled,
		// 1000 as fake, 0 as ready, 15 as minutes to wait and 999 as waiting.
		for (int waitTime : new int[] {999, 15, 0, 1000, 1001}) {
			order(DEVICE, waitTime);
		}
		OrdersScreen orders = start(OrdersScreen.class);
		assertEquals(asList("YOUR ORDER HISTORY", "Order# 5  Order Cancelled!  14.75 EUR", "Order# 4  Fake order  14.75 EUR",
				"Order# 3  Ready for pickup!  14.75 EUR", "Order# 2  Ready in about 15min  14.75 EUR", "Order# 1  Waiting...  14.75 EUR"),
				rows((ListView) orders.findViewById(R.id.historylistview)));
	}

	@Test
	public void tappingAnOrderShowsItsDetails() throws Exception {
		order(DEVICE, 15);
		OrdersScreen orders = start(OrdersScreen.class);
		((ListView) orders.findViewById(R.id.historylistview)).performItemClick(null, 1, 0);
		// The time shown is two hours after the one order() stores, orderInfo comes first, and
		// orderProducts is split at each '+' into lines starting with '-'.
		assertEquals("Order# 1\nDate: 15.12.2026 12:30:00\nReady in about 15min\n-Extra napkins\n\n-Pizza 8.50 EUR\n-Burger 6.25 EUR\n"
				+ "---------------\nTotal: 14.75 EUR", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void statusChangesAreNotifiedOnceAndMarkedOnTheServer() throws Exception {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		ShadowNotificationManager notifications = shadowOf(manager);
		order(DEVICE, 15);
		int before = sessions();
		start(OrdersScreen.class);
		// Wait time 15 posts notification 0 and sets orderNotificationWait to 1 on the server,
		// with no connection left open.
		assertEquals("Order# 1. Ready in about 15min", notifications.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(asList("1 0"), query("SELECT orderNotificationWait, orderNotificationReady FROM mobileorders"));
		assertEquals(before, sessions());

		// With no change on the server, a reload must post nothing, which shows the flag stops a
		// repeat.
		manager.cancelAll();
		reload();
		assertEquals(0, notifications.size());

		// Wait time 0 means ready for pickup, so the ready notification fires and its own flag is
		// set.
		sql("UPDATE mobileorders SET orderWaitTime = 0");
		reload();
		assertEquals("Order# 1. Ready for pickup!", notifications.getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(asList("1 1"), query("SELECT orderNotificationWait, orderNotificationReady FROM mobileorders"));

		manager.cancelAll();
		reload();
		assertEquals(0, notifications.size());
	}
}
