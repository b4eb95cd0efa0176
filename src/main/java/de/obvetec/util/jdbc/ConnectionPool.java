/*
 * Hands out JDBC connections and takes them back after use.
 */
package de.obvetec.util.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface ConnectionPool {
	Connection getConnection() throws SQLException;
	void releaseConnection(Connection connection);
}
