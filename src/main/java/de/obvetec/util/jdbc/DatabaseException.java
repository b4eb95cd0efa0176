package de.obvetec.util.jdbc;

import java.sql.SQLException;

/**
 * Unchecked wrapper for an SQLException thrown while reading from the database.
 */
public class DatabaseException extends RuntimeException {

	public DatabaseException(SQLException cause) {
		super(cause);
	}
}
