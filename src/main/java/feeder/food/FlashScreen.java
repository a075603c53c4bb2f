/*
 * Only fills MenuScreen's title and filter fields; the listing itself comes from MenuScreen.
 */
package feeder.food;

/* Special offers: the menu's products whose sale price is below their price */
public class FlashScreen extends MenuScreen {

	public FlashScreen() {
		menuTitle = "SPECIAL OFFERS";
		menuFilter = " WHERE product_sale_price < product_price";
	}
}
