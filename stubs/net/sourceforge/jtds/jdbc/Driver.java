/*
 * Stand-in for the jTDS driver and the restaurant's SQL Server: it takes the app's
 * jdbc:jtds:sqlserver://SERVER;databaseName=DB;user=U;password=P; URLs and hands them on to
 * H2 in MSSQLServer mode. The database named by databaseName is kept in target/h2/, open to a
 * second process (AUTO_SERVER); the server's schema (server-schema.sql) runs on its first use.
 */
package net.sourceforge.jtds.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {
	private static final String PREFIX = "jdbc:jtds:sqlserver://";

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/* SQL Server's GETUTCDATE(), which H2 lacks */
	public static Timestamp getUtcDate() {
		return Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC));
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		Properties settings = new Properties();
		// Only key=value parts are read, so the host and port part and the info argument are
		// ignored; real jTDS connects to that host over TDS.
		for (String part : url.substring(PREFIX.length()).split(";")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				settings.setProperty(part.substring(0, eq), part.substring(eq + 1));
			}
		}
		Properties login = new Properties();
		login.setProperty("user", settings.getProperty("user", ""));
		login.setProperty("password", settings.getProperty("password", ""));
		String path = "target/h2/" + settings.getProperty("databaseName");
		boolean firstUse = !new File(path + ".mv.db").exists();
		Connection conn = org.h2.Driver.load().connect("jdbc:h2:file:./" + path + ";MODE=MSSQLServer;AUTO_SERVER=TRUE", login);
		if (firstUse) {
			Statement st = conn.createStatement();
			st.execute("CREATE ALIAS GETUTCDATE FOR 'net.sourceforge.jtds.jdbc.Driver.getUtcDate'");
			st.execute("RUNSCRIPT FROM 'classpath:/server-schema.sql'");
			st.close();
		}
		return conn;
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		// Describes no properties here, unlike jTDS, which lists the ones it accepts.
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
