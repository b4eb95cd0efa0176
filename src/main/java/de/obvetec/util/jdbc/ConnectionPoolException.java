package de.obvetec.util.jdbc;

import java.sql.SQLException;

/**
 * Unchecked wrapper for an SQLException thrown while taking a connection from a pool.
 */
public class ConnectionPoolException extends RuntimeException {

	public ConnectionPoolException(SQLException cause) {
		super(cause);
	}
}
