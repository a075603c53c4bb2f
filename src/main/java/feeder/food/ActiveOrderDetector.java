/*
 * Answers one question for the checkout flow: does the server's mobileorders table hold an order
 * from this device whose wait time is between 1 and 999? deviceHaveActiveOrders opens a jTDS
 * connection built from ConnectionClass's settings, counts the matching rows and turns any failure
 * into false.
 */
package feeder.food;

import android.content.Context;
import android.os.StrictMode;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/* Tells whether the server holds an order of this device that is waiting or being prepared */
public class ActiveOrderDetector {
	Context context;
	String deviceId;

	public ActiveOrderDetector(Context context, String deviceId) {
		this.context = context;
		this.deviceId = deviceId;
	}

	public Boolean deviceHaveActiveOrders() {
		// Lifts StrictMode's checks for the calling thread, so this blocking network call can run
		// on the main thread.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		ConnectionClass connectionclass = new ConnectionClass();
		try {
			// Loading the driver class runs its static block, which registers it with
			// DriverManager before getConnection looks for it.
			Class.forName("net.sourceforge.jtds.jdbc.Driver");
			try (Connection connect = DriverManager.getConnection("jdbc:jtds:sqlserver://" + connectionclass.getip() + ";"
					+ "databaseName=" + connectionclass.getdb() + ";user=" + connectionclass.getun()
					+ ";password=" + connectionclass.getpassword() + ";")) {
				PreparedStatement stmt = connect.prepareStatement("select count(*) from mobileorders"
						+ " WHERE orderDeviceId=? AND orderWaitTime BETWEEN 1 AND 999");
				stmt.setString(1, deviceId);
				ResultSet rs = stmt.executeQuery();
				rs.next();
				return rs.getInt(1) > 0;
			}
		} catch (Exception e) {
			// Any error, from a missing driver to a refused connection or a bad query, gives the
			// same false as having no active order.
			return false;
		}
	}
}
