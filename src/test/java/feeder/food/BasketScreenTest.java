/*
 * Drives BasketScreen against the local basket and the server. It covers listing and totalling the
 * basket, removing a row by tapping it, and sending an order. It also covers the refusals:
 * offline, a server that refuses connections, and a device that already has an active order.
 * fillBasket puts two products worth 14.75 EUR in the basket. send opens the screen, taps Send,
 * waits, and returns how many orders the server then holds, so a refused send leaves that count
 * unchanged.
 */
package feeder.food;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.sql.Connection;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BasketScreenTest extends AppCase {

	private void fillBasket() {
		addToBasket("1", "Pizza", "8.50 EUR");
		addToBasket("2", "Burger", "6.25 EUR");
	}

	private int send() throws Exception {
		BasketScreen basket = start(BasketScreen.class);
		basket.findViewById(R.id.btnSubmit).performClick();
		settle();
		return query("SELECT orderId FROM mobileorders").size();
	}

	@Test
	public void basketListsItsRowsAndTheirTotalOrSaysItIsEmpty() throws Exception {
		assertEquals("No products to checkout.", text(start(BasketScreen.class), R.id.message));

		fillBasket();
		BasketScreen basket = start(BasketScreen.class);
		// Row 0 is the title and the last two rows are the total and the Send button, so the
		// products sit at positions 1 and 2; 8.50 + 6.25 gives the 14.75 total.
		assertEquals(asList("BASKET", "1  1  Pizza  8.50 EUR", "2  2  Burger  6.25 EUR", "Total: 14.75 EUR", "Send"),
				rows((ListView) basket.findViewById(R.id.listviewOrders)));
		assertEquals(View.VISIBLE, basket.findViewById(R.id.adView).getVisibility());
	}

	@Test
	public void tappingBasketRowRemovesItAndReopensBasket() throws Exception {
		fillBasket();
		BasketScreen basket = start(BasketScreen.class);
		ListView list = basket.findViewById(R.id.listviewOrders);
		// Positions 3 and 4 are the total and Send rows; tapping them must remove nothing, as the
		// count after shows.
		list.performItemClick(null, 3, 0);
		list.performItemClick(null, 4, 0);
		assertEquals(2, basket().size());
		// Position 1 is Pizza's row; removing it is announced by a toast and the screen starts
		// itself again to redraw.
		list.performItemClick(null, 1, 0);
		assertEquals("Pizza removed.", ShadowToast.getTextOfLatestToast());
		assertEquals(asList("2 2 Burger 6.25 EUR"), basket());
		assertEquals(BasketScreen.class.getName(), shadowOf(basket).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sendPutsTheOrderOnTheServerAndEmptiesTheBasket() throws Exception {
		fillBasket();
		BasketScreen basket = start(BasketScreen.class);
		basket.findViewById(R.id.btnSubmit).performClick();
		settle();
		// Ids and names are each followed by a '+', the total is their sum, the wait time starts
		// at 999 (waiting) and neither notification flag is set.
		assertEquals(asList("1+2+ Pizza 8.50 EUR+Burger 6.25 EUR+ 14.75 " + DEVICE + " 2207730-8 999 0 0"),
				query("SELECT orderProductIds, orderProducts, orderTotal, orderDeviceId, orderCompanyId,"
						+ " orderWaitTime, orderNotificationWait, orderNotificationReady FROM mobileorders"));
		assertTrue(basket().isEmpty());
		assertTrue(text(basket, R.id.message).startsWith("Your order was sent succesfully! ("));
		assertEquals(View.GONE, basket.findViewById(R.id.btnSubmit).getVisibility());
		assertEquals(View.VISIBLE, basket.findViewById(R.id.btnOrders).getVisibility());
	}

	@Test
	public void sendWhileTheServerRefusesConnectionsSaysOrderErrorAndKeepsTheBasket() throws Exception {
		fillBasket();
		// SET EXCLUSIVE 1 on this connection makes the database reject new sessions, so the
		// screen's send fails; it is lifted before the checks below open their own connections.
		try (Connection only = server()) {
			only.createStatement().execute("SET EXCLUSIVE 1");
			BasketScreen basket = start(BasketScreen.class);
			basket.findViewById(R.id.btnSubmit).performClick();
			settle();
			only.createStatement().execute("SET EXCLUSIVE 0");
			assertTrue(text(basket, R.id.message).startsWith("Order error: "));
		}
		assertEquals(2, basket().size());
		assertTrue(query("SELECT orderId FROM mobileorders").isEmpty());
	}

	@Test
	public void sendIsRefusedOfflineAndWhileThisDeviceHasAnActiveOrder() throws Exception {
		fillBasket();
		// Another device's order must not block this one; this device's 999 (waiting) order does.
		order("another device", 999);
		order(DEVICE, 999);
		assertEquals(2, send());
		assertEquals("You have active order already! Only one order at a time.", ShadowToast.getTextOfLatestToast());
		// 15 is still within 1..999, so the order still counts as active and the count stays at 2.
		sql("UPDATE mobileorders SET orderWaitTime = 15");
		assertEquals(2, send());

		int orders = 2;
		// 0, 1000 and 1001 fall outside the 1..999 range, so each send gets through and adds one
		// order; the basket is refilled each time because a successful send empties it.
		for (int ended : new int[] {0, 1000, 1001}) {
			sql("UPDATE mobileorders SET orderWaitTime = ?", ended);
			fillBasket();
			assertEquals(++orders, send());
		}

		sql("UPDATE mobileorders SET orderWaitTime = 0");
		fillBasket();
		// With no active order left, only the missing network stops this send.
		goOffline();
		assertEquals(orders, send());
		assertEquals("No internet connection. Turn on WIFI or GPRS.", ShadowToast.getTextOfLatestToast());
	}
}
