/*
 * Pairs one JDBC connection with the statement made on it so both can be closed together. Built
 * from a pool, it borrows a connection and close hands it back; built from a bare connection, the
 * pool stays null and close only closes the statement. Each create or prepare call replaces the
 * held statement, so close reaches only the latest one.
 */
package de.obvetec.util.jdbc;

import de.obvetec.util.ErrorLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Use it to handle pooled connections and statements together (Internal use
 * only).
 */
public class StatementContainer {

  private static final ErrorLogger logger = ErrorLogger
      .getLogger(StatementContainer.class);

  private final ConnectionPool pool;

  private final Connection connection;

  private Statement statement;

  StatementContainer(Connection connection) {
    //if we have no pool object, we should not release the connection
    this.pool = null;
    this.connection = connection;
  }

  StatementContainer(ConnectionPool pool) throws SQLException {
    this.pool = pool;
    this.connection = pool.getConnection();
  }

  StatementContainer(ConnectionPool pool, Connection connection,
      Statement statement) {
    this.pool = pool;
    this.connection = connection;
    this.statement = statement;
  }

  Statement createStatement() throws SQLException {
    statement = this.connection.createStatement();
    return statement;
  }

  PreparedStatement prepareStatement(String sqlStr) throws SQLException {
    statement = this.connection.prepareStatement(sqlStr);
    return (PreparedStatement) statement;
  }

  /**
   * Does nothing without a pool, so a connection passed in directly stays open for its owner.
   */
  void releaseConnection() {
    if (pool != null) {
      this.pool.releaseConnection(connection);
    }
  }

  void close() {
    // The statement is closed before the connection goes back to the pool.
    DBHelper.closeStatement(statement);
    releaseConnection();
  }

  public void logStatement() {
    if (statement != null) {
      logger.info(statement.toString());
    }
  }
}
