package de.obvetec.util.jdbc;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.IntArraySet;
import de.obvetec.util.IntSet;
import de.obvetec.util.TwoKeyMap;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import sun.reflect.generics.reflectiveObjects.NotImplementedException;

/**
 * A class containing several helper methods dealing with Java Database 
 * Connectivity.
 */
public class DBHelper {
	private static final ErrorLogger logger = ErrorLogger.getLogger(DBHelper.class);
	
	
	/**
	 * Helper methods to allow null values in parameters.
	 * 
	 * Using typed null values is important for stored procedures, for 
	 * example: A stored procedure with a varchar parameter will cause 
	 * errors when calling it with an untyped null value, because it 
	 * recognizes the value as integer.
	 * 
	 * @param o The object to test
	 * @param sqlType Type in case of <code>NULL</code>
	 * @return The given object or a null representation of the given 
	 *  	sql type.
	 */
	public static Object typedIfNull(Object o, int sqlType) {
		// setParameters turns this marker into setNull with the given type.
		return o == null ? new TypedNull(sqlType) : o;
	}
	
	/**
	 * Executes an sql statements. 
	 * <br>
	 * The method creates a statement within the given connection and considers
	 * possible parameters. The statement is closed afterwards.
	 * 
	 * @param connection The connection to the database
	 * @param sql The sql statement to execute
	 * @param params Optional sql statement parameters
	 * @return number of affected rows
	 * 
	 * @see Statement#getUpdateCount()
	 */
	public static int executeSQL(Connection connection, String sql, Object ... params) throws SQLException {
		Statement statement = null;
		
		try {
			// Parameters switch to a prepared statement. With none, the SQL goes through a plain
			// statement and any '?' stays unbound.
			if(params.length > 0) {
				PreparedStatement ps = connection.prepareStatement(sql);
				statement = ps;
				
				setParameters(ps, params);
				ps.execute();
			}
			else {
				statement = connection.createStatement();
				statement.execute(sql);
			}				
			// JDBC gives -1 here when the statement produced a result set instead of an update
			// count.
			return statement.getUpdateCount();			
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);
			throw e;
		} finally {
			// Runs on success and on failure; the connection itself stays open and belongs to the
			// caller.
			closeStatement(statement);
		}
	}
	
	/**
	 * Executes an sql statements. The method takes a free connection from 
	 * the pool, creates a statement, executes the statement (considering 
	 * possible parameters) and releases the connection to the pool.
	 * 
	 * @param connectionPool The pool to take the connection from
	 * @param sql The sql statement to execute
	 * @param params Optional sql statement parameters
	 * @return number of affected rows
	 * 
	 * @see Statement#getUpdateCount()
	 */
	public static int executeSQL(ConnectionPool connectionPool, String sql, Object ... params) throws SQLException {
		Connection connection = null;
		try {
			connection = getConnectionWithErrorLogging(connectionPool);
			return executeSQL(connection, sql, params);
		} finally {
			// Returns the connection on every path, including when the query throws.
			connectionPool.releaseConnection(connection);
		}
	}

	private static Connection getConnectionWithErrorLogging(ConnectionPool connectionPool) {
		try {
			return connectionPool.getConnection();
		} catch (SQLException e) {
			// The wrapper is unchecked, as this method declares no exception, so callers see it
			// instead of an SQLException.
			throw new ConnectionPoolException(e);
		}
	}
	
	private static StatementContainer createContainerWithErrorLogging(ConnectionPool connectionPool) {
		try {
			return new StatementContainer(connectionPool);
		} catch (SQLException e) {
			throw new ConnectionPoolException(e);
		}
	}
	
	/**
	 * Select a single scalar value.
	 * @param connection The JDBC connection
	 * @param sql The statement
	 * @param params Optional sql statement parameters
	 * @return The first column's scalar value of the first row or 
	 * 	<code>null</code>, if the select statement returns nothing
	 */
	public static Object selectSimpleValue(Connection connection, String sql, Object ... params) throws SQLException {
		StatementContainer sc = new StatementContainer(connection);
		
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sql, params);
			if(!rs.next()) {
				return null;
			}
			else {
				// Rows after the first are ignored. A null result cannot tell an empty result from
				// SQL NULL in column 1.
				return rs.getObject(1);				
			}			
		} catch (SQLException e) {
			// Unlike the other selects, this one logs the SQL too before it rethrows.
			sc.logStatement();
			logger.error(e.getMessage(), e);
			throw e;
		} finally{
			closeStatement(sc);
		}
	}
	
	
	/**
	 * Select a single scalar value.
	 * @param connectionPool The jdbc connection pool
	 * @param sql The statement
	 * @param params Optional sql statement parameters
	 * @return The first column's scalar value of the first row 
	 * 	or <code>null</code> if the select statement returns nothing
	 */
	public static Object selectSimpleValue(ConnectionPool connectionPool, String sql, Object ... params) throws SQLException {
		Connection connection = null;
		try {
			connection = getConnectionWithErrorLogging(connectionPool);
			return selectSimpleValue(connection, sql, params);
		} finally {
			connectionPool.releaseConnection(connection);
		}
	}

	
	/**
	 * Select the first column's scalar values of every row.
	 * @param connection The JDBC connection
	 * @param sql The statement
	 * @param params Optional sql statement parameters
	 * @return The first column of every row as a list. Might be 
	 * 	<code>null</code>elements.
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> selectSimpleValueList(Connection connection, String sql, Object ... params) {
		List<T> result = new ArrayList<T>();
		StatementContainer sc = new StatementContainer(connection);
		
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sql, params);
			while(rs.next()) {
				// The cast is unchecked; a wrong T fails later at the caller with a
				// ClassCastException.
				result.add((T) rs.getObject(1));
			}
		} catch (SQLException e) {
			// The error is logged and thrown on, wrapped as in selectTwoKeyMap, so no partial list
			// passes for a result.
			logger.error(e.getMessage(), e);
			throw new DatabaseException(e);
		} finally{
			closeStatement(sc);
		}
		return result;
	}
	
	
	/**
	 * Select the first column's scalar values of every row.
	 * @param connectionPool The JDBC connection pool
	 * @param sql The statement
	 * @param params Optional sql statement parameters
	 * 
	 * @return The first column of every row as a list. Might be 
	 * 	<code>null</code>elements.
	 */
	public static <T> List<T> selectSimpleValueList(ConnectionPool connectionPool, String sql, Object ... params) {
		Connection connection = null;
		try {
			connection = getConnectionWithErrorLogging(connectionPool);
			return selectSimpleValueList(connection, sql, params);
		} finally {
			connectionPool.releaseConnection(connection);
		}
	}
	
	
	/**
	 * Select all matching rows as objects. This method does not support 
	 * BLOBs, use {@link #selectObject(ConnectionPool, ObjectCreator, String, Object...)} 
	 * instead.
	 * 
	 * @param connection The JDBC connection
	 * @param creator Creates an object from the result set
	 * @param sql The statement
	 * @param params Optional sql statement parameters
	 * @return A list of objects
	 * 
	 * @see ObjectCreator
	 */
	public static <T> List<T> selectObjectList(Connection connection, ObjectCreator<T> creator, String sql, Object ... params) {
		List<T> result = new ArrayList<T>();
		StatementContainer sc = new StatementContainer(connection);
		
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sql, params);
			while(rs.next()) {
				// An InputStreamCreator fails here because its one-argument create always throws.
				// Only selectObject hands it the statement container.
				result.add(creator.create(rs));
			}
		} catch (SQLException e) {
			// Thrown on as in selectSimpleValueList, so no partial list is returned.
			logger.error(e.getMessage(), e);
			throw new DatabaseException(e);
		} finally{
			closeStatement(sc);
		}
		return result;
	}
	
	
	/**
	 * Select all matching rows as objects. This method does not support 
	 * BLOBs, use {@link #selectObject(ConnectionPool, ObjectCreator, String, Object...)} 
	 * instead.
	 * 
	 * @param connectionPool The jdbc connection pool
	 * @param creator Creates an object from the result set
	 * @param sql The statement
	 * @param params Optional sql statement parameters
	 * @return A list of objects
	 * 
	 * @see ObjectCreator
	 */
	public static <T> List<T> selectObjectList(ConnectionPool connectionPool, ObjectCreator<T> creator, String sql, Object ... params) {
		Connection connection = null;
		try {
			connection = getConnectionWithErrorLogging(connectionPool);
			return selectObjectList(connection, creator, sql, params);
		} finally {
			connectionPool.releaseConnection(connection);
		}
	}
	
	
	/**
	 * Select a matching row as an object. Especially creators of type
	 * {@link InputStreamCreator} require the returned object to be 
	 * closed after usage.
	 * 
	 * @param connection The JDBC connection
	 * @param creator Creates an object from the result set
	 * @param sql The statement
	 * @param params Optional sql statement parameters
	 * @return An object or <code>null</code> 
	 * 
	 * @see ObjectCreator
	 */
	public static <T> T selectObject(Connection connection, ObjectCreator<T> creator, String sql, Object ... params) {
		StatementContainer sc = new StatementContainer(connection);
		return selectObject(sc, creator, sql, params);
	}
	
	
	/**
	 * Select a matching row as an object. Especially creators of type
	 * {@link InputStreamCreator} require the returned object to be 
	 * closed after usage.
	 * 
	 * @param connectionPool The jdbc connection pool
	 * @param creator Creates an object from the result set
	 * @param sql The statement
	 * @param params Optional sql statement parameters
	 * @return An object or <code>null</code> 
	 * 
	 * @see ObjectCreator
	 */
	public static <T> T selectObject(ConnectionPool connectionPool, ObjectCreator<T> creator, String sql, Object ... params) {
		// A pool failure surfaces as the unchecked ConnectionPoolException.
		StatementContainer sc = createContainerWithErrorLogging(connectionPool);
		return selectObject(sc, creator, sql, params);
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T selectObject(StatementContainer sc, ObjectCreator<T> creator, String sql, Object ... params) {
		Object result = null;
		
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sql, params);
			// Only the first row is turned into an object; further rows are ignored.
			if(rs.next()) {
				result = createObject(rs, sc, creator);
			}
		} catch (SQLException e) {
			logger.error(e.getMessage(), e);			
			throw new DatabaseException(e);
		} finally {
			// a database input stream still needs the statement; it is closed with the stream
			if(!(result instanceof DatabaseInputStream)) {
				closeStatement(sc);
			}
		}
		return (T) result;
	}

	@SuppressWarnings("unchecked")
	private static <T> T createObject(ResultSet rs, StatementContainer sc, ObjectCreator<T> creator) throws SQLException {
		// Only stream creators receive the container, which the returned stream then holds. The
		// one-argument create would throw for them.
		return creator instanceof InputStreamCreator
			? (T) ((InputStreamCreator)creator).create(rs, sc)
			: creator.create(rs);
	}

	
	/**
	 * Select 2 columns representing a map entry, for every row.
	 * @param connection The JDBC connection
	 * @param sql The statement
	 * @param params Optional sql statement parameters
	 * @return A map containing (<code>Integer</code>/<code>Object</code>) pairs
	 */
	public static SortedMap<Integer,Object> selectSimpleValueMap(Connection connection, String sql, Object ... params) {
		SortedMap<Integer,Object> result = new TreeMap<Integer,Object>();
		StatementContainer sc = new StatementContainer(connection);
		
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sql, params);
			while(rs.next()) {
				// getInt turns an SQL NULL key into 0, and a repeated key keeps the value of its
				// last row.
				result.put(rs.getInt(1), rs.getObject(2));
			}
		} catch (SQLException e) {
			// Thrown on as in selectSimpleValueList, so no partial or empty map is returned.
			logger.error(e.getMessage(), e);
			throw new DatabaseException(e);
		} finally{
			closeStatement(sc);
		}
		return result;
	}
	
	
	/**
	 * Select 2 columns representing a map entry, for every row.
	 * @param connectionPool The JDBC connection pool
	 * @param sql The statement
	 * @param params Optional sql statement parameters
	 * @return A map containing (<code>Integer</code>/<code>Object</code>) pairs
	 */
	public static SortedMap<Integer,Object> selectSimpleValueMap(ConnectionPool connectionPool, String sql, Object ... params) {
		Connection connection = null;
		try {
			connection = getConnectionWithErrorLogging(connectionPool);
			return selectSimpleValueMap(connection, sql, params);
		} finally {
			connectionPool.releaseConnection(connection);
		}
	}

	
	/**
	 * Select 3 columns representing a nested map entry, for every row. The first and the 
	 * second column are mapped to the first and second key of the result map, while the 
	 * third column value is mapped to the second key's value.
	 * 
	 * @param connection The JDBC connection
	 * @param valueCreator Creates an object from the third result set column
	 * @param sql The statement
	 * @param params Optional sql statement parameters
	 * @return A nested map containing (<code>Object</code>/(<code>Object</code>/<code>Object</code>)) pairs
	 */
	public static <T> TwoKeyMap<?, ?, T> selectTwoKeyMap(Connection connection, ObjectCreator<T> valueCreator, String sql, Object ... params) {
		// Null creators mean raw getObject values for all three columns.
		return selectTwoKeyMap(connection, null, null, valueCreator, sql, params);
	}
	
	
	/**
	 * Select 3 columns representing a nested map entry, for every row. The first and the 
	 * second column are mapped to the first and second key of the result map, while the 
	 * third column value is mapped to the second key's value.
	 * 
	 * @param connection The JDBC connection
	 * @param key1Creator Creates an object from the first result set column
	 * @param key2Creator Creates an object from the second result set column
	 * @param valueCreator Creates an object from the third result set column
	 * @param sql The statement
	 * @param params Optional sql statement parameters
	 * @return A nested map containing (<code>Object</code>/(<code>Object</code>/<code>Object</code>)) pairs
	 * 
	 * @throws DatabaseException
	 */
	public static <O, P, T>TwoKeyMap<O, P, T> selectTwoKeyMap(
		Connection connection, ObjectCreator<O> key1Creator, ObjectCreator<P> key2Creator, ObjectCreator<T> valueCreator, String sql, Object ... params)
		{
		
		TwoKeyMap<O, P, T> result;
		StatementContainer sc = new StatementContainer(connection);
		
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sql, params);
			result = new TwoKeyMap<O, P, T>();
			while(rs.next()) {
				result.put(
						getObject(rs, key1Creator, 1), 
						getObject(rs, key2Creator, 2),
						getObject(rs, valueCreator, 3));
			}
		} catch (SQLException e) {
			// Failures propagate wrapped in the unchecked DatabaseException, as in the list and map
			// selects.
			throw new DatabaseException(e);
		} finally{
			closeStatement(sc);
		}
		return result;
	}
	
	@SuppressWarnings("unchecked")
	private static <T> T getObject(ResultSet rs,
			ObjectCreator<T> creator, int columnIndex) throws SQLException {
		// A creator receives the whole row and ignores columnIndex, so it must pick its column
		// itself. A new IntegerCreator() used as value creator reads column 1, not 3; use new
		// IntegerCreator(3).
		return creator != null ? creator.create(rs) : (T) rs.getObject(columnIndex);
	}
	
	/**
	 * Select 3 columns representing a nested map entry, for every row. The first and the 
	 * second column are mapped to the first and second key of the result map, while the 
	 * third column value is mapped to the second key's value.
	 * 
	 * @param connectionPool The JDBC connection pool
	 * @param creator Creates an object from the third result set column
	 * @param sql The statement
	 * @param params Optional sql statement parameters
	 * @return A nested map containing (<code>Object</code>/(<code>Object</code>/<code>Object</code>)) pairs
	 */
	public static <T> TwoKeyMap<?, ?, T> selectTwoKeyMap(ConnectionPool connectionPool, ObjectCreator<T> creator, String sql, Object ... params)
		{
		
		return selectTwoKeyMap(connectionPool, null, null, creator, sql, params);
	}

	
	/**
	 * Select 3 columns representing a nested map entry, for every row. The first and the 
	 * second column are mapped to the first and second key of the result map, while the 
	 * third column value is mapped to the second key's value.
	 * 
	 * @param connectionPool The JDBC connection pool
	 * @param key1Creator Creates an object from the first result set column
	 * @param key2Creator Creates an object from the second result set column
	 * @param creator Creates an object from the third result set column
	 * @param sql The statement
	 * @param params Optional sql statement parameters
	 * @return A nested map containing (<code>Object</code>/(<code>Object</code>/<code>Object</code>)) pairs
	 * 
	 * @throws DatabaseException
	 */
	public static <O, P, T> TwoKeyMap<O, P, T> selectTwoKeyMap(ConnectionPool connectionPool, ObjectCreator<O> key1Creator,
			ObjectCreator<P> key2Creator, ObjectCreator<T> creator, String sql, Object ... params) {
		
		Connection connection = null;
		try {
			connection = getConnectionWithErrorLogging(connectionPool);
			return selectTwoKeyMap(connection, key1Creator, key2Creator, creator, sql, params);
		} finally {
			connectionPool.releaseConnection(connection);
		}
	}
	
	/**
	 * Speed up implementation
	 */
	public static IntSet selectIdsAsIntSet(Connection connection, String sqlStr, Object ... params) 
		throws SQLException 
	{
		IntSet ids = new IntArraySet();

		StatementContainer sc = new StatementContainer(connection);
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sqlStr, params);
			while (rs.next()) {
				// Exceptions are neither logged nor caught here, and getInt maps SQL NULL ids to
				// 0.
				ids.add(rs.getInt(1));
			}
		}
		finally {
			closeStatement(sc);
		}

		return ids;
	}
	
	
	/**
	 * Speed up implementation
	 */
	public static IntSet selectIdsAsIntSet(ConnectionPool connectionPool, String sqlStr, Object ... params) 
		throws SQLException 
	{	
		Connection conn = null;

		try{
			conn = getConnectionWithErrorLogging(connectionPool);
			return selectIdsAsIntSet(conn, sqlStr, params);
		}
		finally{
			connectionPool.releaseConnection(conn);
		}
	}
	
	
	/**
	 * Select the first row of columns. Useful for action specific 
	 * stored procedures which do not return primitives or objects.
	 * <br>
	 * The method creates a statement within the given connection and considers
	 * possible parameters. The statement is closed afterwards.
	 * 
	 * @param connection The connection to the database
	 * @param sqlStr The sql statement to execute
	 * @param params Optional sql statement parameters
	 * @return A result set row as a {@link List}
	 * @throws SQLException  
	 */
	public static List<ColumnValue> executeQuery(Connection connection, String sqlStr, Object... params) throws SQLException {
		StatementContainer sc = new StatementContainer(connection);
		// Returns null when the query yields no row.
		return selectFirstRow(sqlStr, sc, params);
	}
	
	
	/**
	 * Select the first row of columns. Useful for selects which support
	 * BLOB's or selects where the returned objects consider creation or
	 * closing using a connection instance, for example {@link InputStream} 
	 * implementations based on a database blob.
	 * <br>
	 * The method creates a statement within a connection of the given pool and considers
	 * possible parameters. The statement is closed afterwards.
	 * 
	 * @param pool The pool to take the connection from
	 * @param sqlStr The sql select statement to execute
	 * @param params Optional sql statement parameters
	 * @return A list of objects representing the result 
	 * 		set's row elements. The objects have been copied
	 * 		out of the result set, possibly causing additional 
	 * 		memory usage 
	 * @throws SQLException  
	 */
	public static List<ColumnValue> selectFirstRow(ConnectionPool pool, String sqlStr, Object... params) throws SQLException {
		StatementContainer sc = new StatementContainer(pool);
		return selectFirstRow(sqlStr, sc, params);
	}

	/**
	 * Select the first row of columns. Useful for selects which support
	 * BLOB's or selects where the returned objects consider creation or
	 * closing using a connection instance, for example {@link InputStream} 
	 * implementations based on a database blob.
	 * <br>
	 * The statement is closed afterwards.
	 * 
	 * @param sqlStr The sql select statement to execute
	 * @param sc The statement container to execute the statement with
	 * @param params Optional sql statement parameters
	 * @return A list of objects representing the result 
	 * 		set's row elements. The objects have been copied
	 * 		out of the result set, possibly causing additional 
	 * 		memory usage 
	 * @throws SQLException  
	 */
	private static List<ColumnValue> selectFirstRow(String sqlStr, StatementContainer sc, Object... params) throws SQLException {
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sqlStr, params);
			// Gives null for no row, unlike selectAllRows.
			return rs.next() ? readColumnValues(rs) : null;
		}
		finally {
			closeStatement(sc);
		}
	}
	
	
	
	/**
	 * Select the first row of columns. Useful for action specific 
	 * stored procedures which do not return primitives or objects.
	 * <br>
	 * The method creates a statement within the given connection and considers
	 * possible parameters. The statement is closed afterwards.
	 * 
	 * @param connection The connection to the database
	 * @param sqlStr The sql statement to execute
	 * @param params Optional sql statement parameters
	 * @return A {@linkplain Map} containing column name to value
	 * 	mappings of a result set row. The values are equal to the
	 * 	ones being returned by {@link ResultSet#getObject(int)}.
	 * @throws SQLException  
	 */
	@SuppressWarnings("unchecked")
	public static <T> Map<String,T> selectFirstRow(Connection connection, String sqlStr, Object... params) throws SQLException 
	{
		StatementContainer sc = new StatementContainer(connection);
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sqlStr, params);
			
			if(!rs.next()){
				// no data
				return null;
			}
			else{
				ResultSetMetaData metaData = rs.getMetaData();
				int columnCount = metaData.getColumnCount();
				Map<String, T> map = new HashMap<String, T>(columnCount);

				for(int i=1; i <= columnCount; i++){
					// Keys use getColumnName, not the alias label that readColumnValues uses. If
					// two columns share a name, the later one wins.
					String name = metaData.getColumnName(i);
					T value = (T) rs.getObject(i);
					map.put(name, value);
				}

				return map;
			}
		}
		finally {
			closeStatement(sc);
		}
	}
	
	
	/**
	 * Select all rows of columns. Useful for action specific 
	 * stored procedures which do not return primitives or objects.
	 * <br>
	 * The method creates a statement within a connection of the given pool and considers
	 * possible parameters. The statement is closed afterwards.
	 * 
	 * @param pool The pool to take the connection from
	 * @param sqlStr The sql statement to execute
	 * @param params Optional sql statement parameters
	 * @return A list of objects representing all result rows. The objects 
	 * 		have been copied out of the result set, possibly causing 
	 * 		additional memory usage. 
	 * @throws SQLException  
	 */
	public static List<List<ColumnValue>> selectAllRows(ConnectionPool pool, String sqlStr, Object... params) throws SQLException 
	{
		StatementContainer sc = new StatementContainer(pool);
		try {
			ResultSet rs = prepareAndExecuteQuery(sc, sqlStr, params);
			
			// No row gives an empty list, never null.
			List<List<ColumnValue>> result = new ArrayList<List<ColumnValue>>();
			while(rs.next()) {
				List<ColumnValue> row = readColumnValues(rs);
				result.add(row);
			}
			return result;
		}
		finally {
			closeStatement(sc);
		}
	}	
	
	private static ResultSet prepareAndExecuteQuery(StatementContainer sc, String sqlStr, Object... params) throws SQLException {
		ResultSet set;
		
		// Same switch as in executeSQL: only a non-empty params array uses a prepared statement.
		if(params.length > 0) {
			PreparedStatement ps = sc.prepareStatement(sqlStr);
			setParameters(ps, params);
			
			set = ps.executeQuery();
		}
		else {
			Statement statement = sc.createStatement();
			set = statement.executeQuery(sqlStr);
		}				
		return set;
	}
	
	
	private static void setParameters(PreparedStatement ps, Object ... params) throws SQLException {
		for(int i = 0; i < params.length; i++) {
			Object parameter = params[i];
			if(parameter instanceof TypedNull) {
				// JDBC parameter indexes start at 1. A TypedNull becomes setNull with its type, so
				// the driver does not have to guess the type of a bare null.
				ps.setNull(i+1, ((TypedNull)parameter).getSqlType());
			}
			else {
				ps.setObject(i+1, parameter);
			}
		}		
	}
	
	
	/**
	 * Read column names and values into a list.
	 * @param rs The result set to be read. Iterating {@linkplain ResultSet#next()}
	 * 	has to be done before.
	 * @return A {@linkplain List} containing a {@link ColumnValue} 
	 * 	for each column of the current result set row.
	 * @throws SQLException
	 */
	private static List<ColumnValue> readColumnValues(ResultSet rs) throws SQLException {
		ResultSetMetaData metaData = rs.getMetaData();
		int columnCount = metaData.getColumnCount();
		List<ColumnValue> result = new ArrayList<ColumnValue>(columnCount);

		for(int i=1; i <= columnCount; i++){
			// Uses the column label, so aliases from AS come through. rs must already be
			// positioned on a row.
			ColumnValue value = new ColumnValue(metaData.getColumnLabel(i), rs.getObject(i));				
			result.add(value);
		}
		return result;
	}
	
	
	static void closeStatement(StatementContainer sc) {
		if(sc != null) {
			sc.close();
		}
	}
	
	
	public static void closeStatement(Statement statement) {
		if(statement != null) {
			try {
				statement.close();
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);				
			}
		}		
	}
	
	
	public interface ObjectCreator<T> {
		/**
		 * Creates a single object from a given result set.
		 * @param rs The result set to be read
		 * @return An object, may be <code>null</code>
		 * @throws SQLException
		 */
		T create(ResultSet rs) throws SQLException;
	}
	
	
	public static class IntegerCreator implements ObjectCreator<Integer>{
		
		/**
		 * 1-based column index, as JDBC uses.
		 */
		private final int index;
		
		public IntegerCreator() {
			this(1);
		}
		public IntegerCreator(int index) {
			this.index = index;
		}
		
		
		public Integer create(ResultSet rs) throws SQLException {
			// getInt returns 0 for SQL NULL, so this never yields null.
			return rs.getInt(index);
		}
	}
	
	/**
	 * Only usable through selectObject, which calls the two-argument create. The list and map
	 * selects call the one-argument one, which throws.
	 */
	public static class InputStreamCreator implements ObjectCreator<InputStream>{
		private final int index;

		public InputStreamCreator() {
			this(1);
		}
		public InputStreamCreator(int index) {
			this.index = index;
		}
		
		/**
		 * Not supported usage, for method override only.   
		 */
		public InputStream create(ResultSet rs) throws SQLException {
			throw new NotImplementedException();
		}
		
		public InputStream create(ResultSet rs, StatementContainer sc) throws SQLException {
			InputStream inStream = rs.getBinaryStream(index);
			// The returned stream keeps the statement container; the statement stays open until
			// the stream is closed.
			return new DatabaseInputStream(inStream, sc);
		}
	}
	
	
	/**
	 * A container for column name and value.
	 * @see DBHelper#selectAllRows(ConnectionPool, String, Object...)
	 */
	public static class ColumnValue{
		private String label;
		private Object value;
		
		public ColumnValue(String label, Object value) {
			this.label = label;
			this.value = value;
		}

		public String getLabel() {
			return label;
		}
		public Object getValue() {
			return value;
		}
	}
	
	/**
	 * Marker for a null parameter of a known java.sql.Types code; see typedIfNull.
	 */
	public static class TypedNull {
		private final int sqlType;
		
		public TypedNull(int sqlType) {
			this.sqlType = sqlType;
		}
		public int getSqlType() {
			return sqlType;
		}
	}
}
