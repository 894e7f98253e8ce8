/*
 * Stand-in for the jTDS driver of the T6 ERP's SQL Server, which cannot be had here. It takes the
 * URLs jdbc:jtds:sqlserver://host:port;DatabaseName=...;... and opens instead an H2 database in
 * MSSQLServer mode with IGNORE_CATALOGS=TRUE, so host, port and database name are not used: the
 * T6 databases (ufsystem and every [ufdata_<account>_<year>]) are all the one schema dbo of it.
 * Its location is the system property "t6db", the part of an H2 URL after "jdbc:h2:" (default
 * <e3home>/db/t6/t6; a tcp:// URL lets several processes share it). Each connection first runs
 * t6.sql beside this class, which creates and seeds the T6 tables the first time only. The user
 * and password go to H2 as they are (the seed's database is made by user sa, empty password).
 */
package net.sourceforge.jtds.jdbc;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

public class Driver implements java.sql.Driver {

	private static final String PREFIX = "jdbc:jtds:sqlserver:";
	private final org.h2.Driver h2 = new org.h2.Driver();

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public boolean acceptsURL(String url) {
		return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
	}

	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String db = System.getProperty("t6db");
		if (db == null) {
			db = new File(System.getProperty("e3home", "."), "db" + File.separator + "t6"
					+ File.separator + "t6").getAbsolutePath();
		}
		return h2.connect("jdbc:h2:" + db + ";MODE=MSSQLServer;IGNORE_CATALOGS=TRUE"
				+ ";INIT=RUNSCRIPT FROM 'classpath:/net/sourceforge/jtds/jdbc/t6.sql'", info);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	public int getMajorVersion() {
		return 1;
	}

	public int getMinorVersion() {
		return 3;
	}

	public boolean jdbcCompliant() {
		return false;
	}

	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
