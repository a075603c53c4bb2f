/*
 * Holds the host and port, database name and login that ActiveOrderDetector and AppCase join into
 * a jTDS connection URL.
 */
package feeder.food;

/* Where the restaurant's SQL Server is and how to log in */
public class ConnectionClass {
	String ip = "localhost:1433";
	String db = "feeder";
	String un = "feeder";
	String password = "feeder";

	public String getip() {
		return ip;
	}

	public String getdb() {
		return db;
	}

	public String getun() {
		return un;
	}

	public String getpassword() {
		return password;
	}
}
