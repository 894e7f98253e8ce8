/*
 * Loads the Hibernate mappings under WEB-INF/hbm/e3 and checks that every mapped column exists in
 * a freshly created Firebird database, using JDBC metadata. Columns not found are collected as
 * table.column. Comparing the list's text with "[]" makes one failure report all of them at once.
 */
package com.e3.db;

import static org.junit.Assert.assertEquals;

import com.e3.E3TestServer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.hibernate.cfg.Configuration;
import org.hibernate.mapping.Column;
import org.hibernate.mapping.Table;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class E3SchemaTest {

	@Rule
	public TemporaryFolder home = new TemporaryFolder();

	@Test
	public void everyMappedColumnStandsInTheShippedSchema() throws Exception {
		File db = new File(home.getRoot(), "E3.FDB");
		E3TestServer.createDatabase(db);
		Configuration config = new Configuration();
		config.setProperty("hibernate.connection.driver_class", "org.firebirdsql.jdbc.FBDriver");
		config.setProperty("hibernate.connection.url", "jdbc:firebirdsql:127.0.0.1:" + db + "?charSet=UTF-8");
		config.setProperty("hibernate.connection.username", "SYSDBA");
		config.setProperty("hibernate.connection.password", "masterkey");
		config.setProperty("hibernate.dialect", "org.hibernate.dialect.FirebirdDialect");
		config.addDirectory(new File("src/main/webapp/WEB-INF/hbm/e3"));
		// buildMappings turns the mapping files into Table objects without opening any connection
		// or session.
		config.buildMappings();
		List<String> missing = new ArrayList<String>();
		try (Connection con = DriverManager.getConnection("jdbc:firebirdsql:127.0.0.1:" + db, "SYSDBA", "masterkey")) {
			for (Iterator<Table> tables = config.getTableMappings(); tables.hasNext();) {
				Table table = tables.next();
				for (Iterator<Column> columns = table.getColumnIterator(); columns.hasNext();) {
					// Firebird keeps unquoted identifiers in upper case, so table and column names
					// are upper-cased before the metadata lookup.
					String column = columns.next().getName().toUpperCase();
					try (ResultSet rs = con.getMetaData().getColumns(null, null, table.getName().toUpperCase(), column)) {
						// An empty metadata result means the created schema has no such column.
						if (!rs.next()) {
							missing.add(table.getName() + "." + column);
						}
					}
				}
			}
		}
		assertEquals("columns of the mappings missing from e3.sql", "[]", missing.toString());
	}
}
