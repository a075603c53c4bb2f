/*
 * Base for the Robolectric tests. Before each test it sets the device's ANDROID_ID to DEVICE, and
 * it empties the products and mobileorders server tables both before and after. Static helpers
 * open jTDS connections with ConnectionClass's settings to seed and read the server. Instance
 * helpers fill and read the phone's basket through DBController. start runs an activity through
 * its whole startup, then settle waits for the AsyncTasks it launched, so assertions see loaded
 * screens; rows and texts flatten list rows into strings for comparison.
 */
package feeder.food;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/* What the tests share: the stand-in server's tables, the phone's basket, screens and their rows */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	/**
	 * The ANDROID_ID set before every test; BasketScreenTest expects it back as the sent order's
	 * orderDeviceId.
	 */
	static final String DEVICE = "device-1";

	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void giveTheDeviceAnId() {
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
	}

	/**
	 * Runs both before and after, so no test sees rows left by another; the tests expect ids to
	 * restart at 1 each time (product 1 is Pizza, the first order is Order# 1).
	 */
	@Before
	@After
	public void emptyServerTables() throws Exception {
		sql("TRUNCATE TABLE products");
		sql("TRUNCATE TABLE mobileorders");
	}

	/**
	 * Each call opens a new connection that the caller must close; loading the driver class first
	 * registers it with DriverManager.
	 */
	static Connection server() throws Exception {
		ConnectionClass settings = new ConnectionClass();
		Class.forName("net.sourceforge.jtds.jdbc.Driver");
		return DriverManager.getConnection("jdbc:jtds:sqlserver://" + settings.getip() + ";databaseName="
				+ settings.getdb() + ";user=" + settings.getun() + ";password=" + settings.getpassword() + ";");
	}

	static void sql(String update, Object... values) throws Exception {
		// Both the statement and the connection close here, which keeps the session counts in
		// OrdersScreenTest steady.
		try (Connection connect = server(); PreparedStatement st = connect.prepareStatement(update)) {
			for (int i = 0; i < values.length; i++) {
				// JDBC parameters are numbered from 1, so values[0] binds the first question mark.
				st.setObject(i + 1, values[i]);
			}
			st.executeUpdate();
		}
	}

	/* Each row's columns, space-separated */
	static List<String> query(String select) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection connect = server(); ResultSet rs = connect.createStatement().executeQuery(select)) {
			while (rs.next()) {
				StringBuilder row = new StringBuilder(rs.getString(1));
				for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++) {
					// For example, selecting orderNotificationWait and orderNotificationReady
					// gives the row "1 0".
					row.append(' ').append(rs.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	/* The connections open on the server, the caller's own included */
	static int sessions() throws Exception {
		// COUNT(*) comes back as the one-column first row; since the query's own session is
		// counted each time, callers compare a count taken before with one taken after.
		return Integer.parseInt(query("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SESSIONS").get(0));
	}

	/**
	 * The one name fills both the English and the Finnish name column; the prices are passed as
	 * strings such as "9.50".
	 */
	static void product(int type, String name, String price, String salePrice) throws Exception {
		sql("INSERT INTO products (product_type, product_name_en, product_name_fi, product_price, product_sale_price)"
				+ " VALUES (?, ?, ?, ?, ?)", type, name, name, price, salePrice);
	}

	/**
	 * Every order is the same two-product order totalling 14.75; only the device and the wait time
	 * vary, and orderId is left to the database.
	 */
	static void order(String deviceId, int waitTime) throws Exception {
		sql("INSERT INTO mobileorders (orderDate, orderProductIds, orderProducts, orderTotal, orderDeviceId,"
				+ " orderCompanyId, orderWaitTime, orderInfo) VALUES ('2026-12-15 10:30:00', '1+2+',"
				+ " 'Pizza 8.50 EUR+Burger 6.25 EUR+', 14.75, ?, '2207730-8', ?, 'Extra napkins')", deviceId, waitTime);
	}

	/**
	 * Writes straight into the phone's local orders table, the same table basket() reads back
	 * through getAllProducts.
	 */
	void addToBasket(String productId, String name, String price) {
		ContentValues cv = new ContentValues();
		cv.put("product_id", productId);
		cv.put("product_name", name);
		cv.put("product_price", price);
		new DBController(app).getWritableDatabase().insert("orders", null, cv);
	}

	List<String> basket() {
		List<String> rows = new ArrayList<>();
		for (HashMap<String, String> row : new DBController(app).getAllProducts()) {
			// For example, "1 1 Pizza 8.50 EUR" is row 1 holding product 1.
			rows.add(row.get("row_id") + " " + row.get("product_id") + " " + row.get("product_name") + " " + row.get("product_price"));
		}
		return rows;
	}

	void goOffline() {
		// A null active network makes ConnectionDetector.isConnectingToInternet return false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	static <T extends Activity> T start(Class<T> screen) throws Exception {
		// setup() runs create, start, postCreate, resume and visible; settle then lets the
		// screen's loading tasks finish.
		T activity = Robolectric.buildActivity(screen).setup().get();
		settle();
		return activity;
	}

	/* Waits for the AsyncTasks started so far, then runs what they posted to the main thread */
	static void settle() throws Exception {
		// A no-op task queued behind the app's AsyncTasks: SERIAL_EXECUTOR runs its tasks one at a
		// time in order, so once this one is done every task queued before it is done too.
		FutureTask<Void> marker = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		// Fails with a TimeoutException after 60 seconds instead of hanging the run.
		marker.get(60, TimeUnit.SECONDS);
		// Runs the messages the tasks posted to the main thread, such as their onPostExecute,
		// which update the views.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/* The list's rows as shown: each row's visible texts, two spaces apart */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView is given no view to reuse, so each row is built fresh; a basket row comes
			// out as, for example, "1  1  Pizza  8.50 EUR".
			rows.add(String.join("  ", texts(list.getAdapter().getView(i, null, list), new ArrayList<>())));
		}
		return rows;
	}

	private static List<String> texts(View view, List<String> found) {
		// Views that are not visible, and everything under them, are skipped, so only what a user
		// would see is listed.
		if (view.getVisibility() != View.VISIBLE) {
			return found;
		}
		// Subclasses such as Button count as well, which is why the basket's "Send" row appears.
		if (view instanceof TextView) {
			found.add(((TextView) view).getText().toString());
		}
		// Children are walked depth first in child order, so each row's texts keep their order in
		// the layout.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), found);
		}
		return found;
	}
}
