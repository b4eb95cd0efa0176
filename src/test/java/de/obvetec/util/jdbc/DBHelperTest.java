/*
 * Runs DBHelper against the PostgreSQL database of JdbcConnectionPoolTest, both through a plain
 * Connection and through a JdbcConnectionPool. A table is created and filled with two rows before
 * all tests and dropped after them. After each test the pool must have no connection in use, so
 * every pooled call has to release its connection, including on failure. Tests cover updates,
 * single values, lists, sets, maps, two-key maps, objects built by creators, streams and whole
 * rows.
 */
package de.obvetec.util.jdbc;

import static de.obvetec.util.jdbc.JdbcConnectionPoolTest.DRIVERS;
import static de.obvetec.util.jdbc.JdbcConnectionPoolTest.PASSWORD;
import static de.obvetec.util.jdbc.JdbcConnectionPoolTest.URL;
import static de.obvetec.util.jdbc.JdbcConnectionPoolTest.USER;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.obvetec.util.TwoKeyMap;
import de.obvetec.util.jdbc.DBHelper.ColumnValue;
import de.obvetec.util.jdbc.DBHelper.IntegerCreator;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * DBHelper on a plain connection and on a pool, against the database of JdbcConnectionPoolTest.
 */
public class DBHelperTest {
	private static Connection connection;
	private static JdbcConnectionPool pool;

	@BeforeClass
	public static void createTable() throws Exception {
		connection = DriverManager.getConnection(URL, USER, PASSWORD);
		pool = (JdbcConnectionPool) JdbcConnectionPool.getPool(URL, USER, PASSWORD, DRIVERS);
		// Dropping first removes any table left by a run that did not reach dropTable.
		DBHelper.executeSQL(connection, "DROP TABLE IF EXISTS dbhelper_test");
		DBHelper.executeSQL(connection, "CREATE TABLE dbhelper_test (id int, k int, name varchar, data bytea)");
		// The two-row insert reports 2. '\\x0102' is PostgreSQL's hex form for the bytea bytes 1
		// and 2, which selectsObjectsAndStreams reads back.
		assertEquals(2, DBHelper.executeSQL(pool, "INSERT INTO dbhelper_test VALUES (1, 10, 'a', '\\x0102'), (2, 20, 'b', NULL)"));
	}

	@AfterClass
	public static void dropTable() throws Exception {
		DBHelper.executeSQL(connection, "DROP TABLE dbhelper_test");
		connection.close();
	}

	@After
	public void allConnectionsReleased() {
		assertEquals(0, pool.getUsedCount());
	}

	@Test
	public void executeSqlCountsRowsAndBindsTypedNull() throws Exception {
		// typedIfNull binds a null as VARCHAR, so name is stored as NULL.
		assertEquals(1, DBHelper.executeSQL(connection, "INSERT INTO dbhelper_test (id, name) VALUES (?, ?)",
				3, DBHelper.typedIfNull(null, Types.VARCHAR)));
		// A query has no update count and gives -1.
		assertEquals(-1, DBHelper.executeSQL(pool, "SELECT id FROM dbhelper_test"));
		// Deleting row 3 restores the two rows that other tests count on.
		assertEquals(1, DBHelper.executeSQL(pool, "DELETE FROM dbhelper_test WHERE id = ? AND name IS NULL", 3));
	}

	@Test
	public void selectsValuesSetsAndMaps() throws Exception {
		assertEquals("b", DBHelper.selectSimpleValue(connection, "SELECT name FROM dbhelper_test WHERE id = ?", 2));
		assertNull(DBHelper.selectSimpleValue(pool, "SELECT name FROM dbhelper_test WHERE id = ?", 9));
		assertEquals(Arrays.asList("a", "b"), DBHelper.selectSimpleValueList(pool, "SELECT name FROM dbhelper_test ORDER BY id"));
		assertArrayEquals(new int[] {1, 2}, DBHelper.selectIdsAsIntSet(pool, "SELECT id FROM dbhelper_test").toArray());
		assertEquals("{1=a, 2=b}", DBHelper.selectSimpleValueMap(pool, "SELECT id, name FROM dbhelper_test").toString());

		// With no creator, values are kept raw and keyed by the first two columns, so (1, 10)
		// holds "a".
		TwoKeyMap<?, ?, Object> raw = DBHelper.selectTwoKeyMap(connection, null, "SELECT id, k, name FROM dbhelper_test");
		assertEquals("a", ((TwoKeyMap<Integer, Integer, Object>) raw).get(1, 10));
		// Each IntegerCreator reads the column of its 1-based index: the first key from k, the
		// second from id, the value from k. The row (2, 20) therefore becomes the key pair (20, 2)
		// with value 20, not (2, 20).
		TwoKeyMap<Integer, Integer, Integer> ks = DBHelper.selectTwoKeyMap(pool, new IntegerCreator(2),
				new IntegerCreator(1), new IntegerCreator(2), "SELECT id, k FROM dbhelper_test");
		assertEquals(Integer.valueOf(20), ks.get(20, 2));
		assertFalse(ks.containsKeyPair(2, 20));
		try {
			DBHelper.selectTwoKeyMap(pool, null, "SELECT no_such_column FROM dbhelper_test");
			fail();
		} catch (DatabaseException e) {
		}
	}

	@Test
	public void selectsObjectsAndStreams() throws Exception {
		// IntegerCreator(2) reads k from each row, and the no-argument one below reads the first
		// column.
		assertEquals(Arrays.asList(10, 20), DBHelper.selectObjectList(pool, new IntegerCreator(2), "SELECT id, k FROM dbhelper_test ORDER BY id"));
		assertEquals(Integer.valueOf(20), DBHelper.selectObject(connection, new IntegerCreator(), "SELECT k FROM dbhelper_test WHERE id = ?", 2));

		// The stream keeps its pooled connection in use until it is closed, and the @After check
		// depends on that close.
		InputStream in = DBHelper.selectObject(pool, new DBHelper.InputStreamCreator(), "SELECT data FROM dbhelper_test WHERE id = 1");
		assertEquals(1, pool.getUsedCount());
		assertArrayEquals(new byte[] {1, 2}, in.readAllBytes());
		in.close();
	}

	@Test
	public void selectsRows() throws Exception {
		// executeQuery returns the columns of one row, each labelled by its alias.
		List<ColumnValue> row = DBHelper.executeQuery(connection, "SELECT id, name AS n FROM dbhelper_test WHERE id = ?", 1);
		assertEquals("n", row.get(1).getLabel());
		assertEquals("a", row.get(1).getValue());
		assertEquals(2, DBHelper.selectFirstRow(pool, "SELECT id, name FROM dbhelper_test ORDER BY id DESC").get(0).getValue());
		// No row gives null here, while selectAllRows below gives an empty list.
		assertNull(DBHelper.selectFirstRow(pool, "SELECT id FROM dbhelper_test WHERE id = 9"));
		// Taken as a map, the first row is keyed by column name.
		Map<String, Object> map = DBHelper.selectFirstRow(connection, "SELECT id, name FROM dbhelper_test WHERE id = 1");
		assertEquals("a", map.get("name"));

		List<List<ColumnValue>> rows = DBHelper.selectAllRows(pool, "SELECT id FROM dbhelper_test ORDER BY id");
		assertEquals(2, rows.get(1).get(0).getValue());
		assertTrue(DBHelper.selectAllRows(pool, "SELECT id FROM dbhelper_test WHERE id = 9").isEmpty());
	}

	@Test
	public void failedSelectsThrowDatabaseException() {
		String sql = "SELECT no_such_column FROM dbhelper_test";
		// The lambdas fit Runnable, so these methods throw no checked exception and
		// DatabaseException is unchecked.
		for (Runnable select : new Runnable[] {
				() -> DBHelper.selectSimpleValueList(pool, sql),
				() -> DBHelper.selectObjectList(pool, new IntegerCreator(), sql),
				() -> DBHelper.selectSimpleValueMap(pool, sql),
				() -> DBHelper.selectObject(pool, new IntegerCreator(), sql) }) {
			try {
				select.run();
				fail();
			} catch (DatabaseException e) {
			}
		}
	}

	@Test
	public void poolFailureIsConnectionPoolException() {
		// An unknown user gives a pool whose connections fail to open.
		ConnectionPool denied = JdbcConnectionPool.getPool(URL, "no_such_user", "x", DRIVERS);
		try {
			DBHelper.selectSimpleValueList(denied, "SELECT 1");
			fail();
		} catch (ConnectionPoolException e) {
		}
		// The failed attempt leaves no connection counted as used.
		assertEquals(0, ((JdbcConnectionPool) denied).getUsedCount());
	}
}
