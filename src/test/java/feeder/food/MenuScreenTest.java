/*
 * Checks the take-away menu and the special offers screen against products seeded on the server,
 * their error and offline messages, and the four navigation buttons every screen carries.
 * addProducts seeds id 1 Pizza (9.50, on sale at 8.50), id 2 Burger (no discount) and id 3 Cola
 * (2.00, on sale at 1.50).
 */
package feeder.food;

import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuScreenTest extends AppCase {

	private void addProducts() throws Exception {
		product(2, "Pizza", "9.50", "8.50");
		product(2, "Burger", "6.25", "6.25");
		product(1, "Cola", "2.00", "1.50");
	}

	@Test
	public void menuListsTakeAwayProductsByNameAndTapAddsToBasket() throws Exception {
		addProducts();
		MenuScreen menu = start(MenuScreen.class);
		ListView list = menu.findViewById(R.id.menulistview);
		assertEquals("Choose products:", text(menu, R.id.message));
		// Each row reads row number, product id, name and sale price. Burger comes before Pizza,
		// so the list is in name order. Cola, the only type 1 product, is left out.
		assertEquals(asList("TAKE-AWAY MENU", "1  2  Burger  6.25 EUR", "2  1  Pizza  8.50 EUR"), rows(list));

		// Position 2 is Pizza, since position 0 is the title row.
		list.performItemClick(null, 2, 0);
		assertEquals("Pizza added!", ShadowToast.getTextOfLatestToast());
		assertEquals(asList("1 1 Pizza 8.50 EUR"), basket());
	}

	@Test
	public void specialOffersListOnlyProductsBelowTheirPriceAndTapAddsToBasket() throws Exception {
		addProducts();
		FlashScreen offers = start(FlashScreen.class);
		ListView list = offers.findViewById(R.id.menulistview);
		// Burger's sale price equals its price, so only Cola and Pizza pass the filter, again in
		// name order.
		assertEquals(asList("SPECIAL OFFERS", "1  3  Cola  1.50 EUR", "2  1  Pizza  8.50 EUR"), rows(list));

		list.performItemClick(null, 1, 0);
		assertEquals("Cola added!", ShadowToast.getTextOfLatestToast());
		assertEquals(asList("1 3 Cola 1.50 EUR"), basket());
	}

	@Test
	public void menuWithoutItsServerTableSaysErrorAndListsNothing() throws Exception {
		// Renaming the table makes the menu query fail; the finally block renames it back so the
		// truncates and later tests find it.
		sql("ALTER TABLE products RENAME TO products_away");
		try {
			MenuScreen menu = start(MenuScreen.class);
			assertTrue(text(menu, R.id.message).startsWith("error loading menu: "));
			assertEquals(asList("TAKE-AWAY MENU"), rows((ListView) menu.findViewById(R.id.menulistview)));
		} finally {
			sql("ALTER TABLE products_away RENAME TO products");
		}
	}

	@Test
	public void offlineMenuAlertsAndHistorySaysItCanNotLoad() throws Exception {
		goOffline();
		start(MenuScreen.class);
		assertEquals("Please turn on Wifi or GPRS to use this app.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		OrdersScreen orders = start(OrdersScreen.class);
		assertTrue(text(orders, R.id.message).startsWith("No internet connection! Can not load order data. ("));
	}

	@Test
	public void everyScreensButtonsOpenOffersMenuBasketAndHistory() throws Exception {
		// Clicking buttons[i] must open screens.get(i); getNextStartedActivity takes each started
		// intent off the queue, so each check sees only its own click.
		int[] buttons = {R.id.btnFlash, R.id.btnMenu, R.id.btnBasket, R.id.btnHistory};
		List<Class<? extends Activity>> screens = asList(FlashScreen.class, MenuScreen.class, BasketScreen.class, OrdersScreen.class);
		for (Class<? extends Activity> screenClass : screens) {
			Activity screen = start(screenClass);
			for (int i = 0; i < buttons.length; i++) {
				screen.findViewById(buttons[i]).performClick();
				assertEquals(screens.get(i).getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
			}
		}
	}
}
