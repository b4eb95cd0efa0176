/*
 * Tests JdbcConnectionPool against a live PostgreSQL database. Pools are shared per URL and user,
 * and released connections are reused. Driver properties can be loaded from a path, and a pool
 * built from a PropertiesGroup times out idle connections and waits when full. invalidateAllPools
 * closes or renews connections. DBHelperTest reuses the URL, user, password and driver path
 * constants.
 */
package de.obvetec.util.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.obvetec.util.PropertiesGroup;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.util.Properties;

import org.junit.Test;

/**
 * Runs against the PostgreSQL database that the system properties jdbc.test.url, jdbc.test.user
 * and jdbc.test.password name (.ci/run creates the default one).
 */
public class JdbcConnectionPoolTest {

  /**
   * Each value can be overridden by a system property; otherwise a local default database is used.
   */
  static final String URL = System.getProperty("jdbc.test.url",
      "jdbc:postgresql://localhost/obvetec_test");
  static final String USER = System.getProperty("jdbc.test.user", "obvetec");
  static final String PASSWORD = System.getProperty("jdbc.test.password", "obvetec");
  /**
   * The path of the driver properties handed to every getPool.
   */
  static final String DRIVERS = "obvetec.jdbc.properties";

  /** The test URL under another pool name. */
  private static String url(String application) {
    // The ApplicationName parameter makes a distinct URL, and so a separate pool, against the same
    // database. & is used when the URL already has a query.
    return URL + (URL.contains("?") ? "&" : "?") + "ApplicationName=" + application;
  }

  /** Lets the next getPool read its driver properties path again. */
  private static void resetDriverProperties() throws Exception {
    // The nested DriverProperties keeps its loaded instance in a static field; clearing it by
    // reflection lets the path given next take effect.
    Field instance = Class.forName(JdbcConnectionPool.class.getName() + "$DriverProperties")
        .getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  @Test
  public void getPoolSharesPoolPerUrlAndUserAndReusesConnections() throws Exception {
    resetDriverProperties();
    JdbcConnectionPool pool = (JdbcConnectionPool) JdbcConnectionPool.getPool(URL, USER,
        PASSWORD, DRIVERS);
    // The password takes no part in the lookup, so a different one still returns the same pool.
    assertSame(pool, JdbcConnectionPool.getPool(URL, USER, "other", DRIVERS));
    assertNotSame(pool, JdbcConnectionPool.getPool(url("other"), USER, PASSWORD, DRIVERS));

    Connection connection = pool.getConnection();
    assertEquals(1, pool.getUsedCount());
    assertTrue(connection.isValid(5));
    pool.releaseConnection(connection);
    assertEquals(0, pool.getUsedCount());
    // The released connection is handed out again rather than a new one.
    assertSame(connection, pool.getConnection());
    pool.releaseConnection(connection);
  }

  @Test
  public void driverComesFromPropertiesOrDefaults() throws Exception {
    resetDriverProperties();
    // A pool for a jdbc:pg URL comes back with this properties file but null with no path, below.
    // Each call uses a different URL, so no cached pool answers.
    assertNotNull(JdbcConnectionPool.getPool("jdbc:pg://localhost/a", USER, PASSWORD,
        "jdbc-test-drivers.properties"));
    // a path that cannot be resolved, or none, means the default drivers
    resetDriverProperties();
    // An unresolvable path still yields a pool for the real test URL.
    assertNotNull(JdbcConnectionPool.getPool(url("defaults"), USER, PASSWORD, "no/such.properties"));
    resetDriverProperties();
    assertNull(JdbcConnectionPool.getPool("jdbc:pg://localhost/b", USER, PASSWORD, null));
  }

  @Test
  public void poolFromPropertiesTimesOutConnectionsAndWaitsWhenFull() throws Exception {
    Properties properties = new Properties();
    properties.setProperty("db.url", url("one"));
    properties.setProperty("db.username", USER);
    properties.setProperty("db.password", PASSWORD);
    // Keys are read under the db prefix: a size of 1 and a connection timeout of 1.
    properties.setProperty("db.size", "1");
    properties.setProperty("db.connectionTimeout", "1");
    JdbcConnectionPool pool = (JdbcConnectionPool) JdbcConnectionPool.getPool(
        new PropertiesGroup(properties, "db"), DRIVERS);

    Connection first = pool.getConnection();
    pool.releaseConnection(first);
    // After sleeping 5 ms, the next getConnection does not reuse first, which by then is closed.
    Thread.sleep(5);
    Connection second = pool.getConnection();
    assertTrue(first.isClosed());
    long start = System.currentTimeMillis();
    try {
      // With size 1 and second still in use, this call waits and then fails with a
      // RuntimeException after at least 9 seconds.
      pool.getConnection();
      fail();
    } catch (RuntimeException e) {
      assertTrue(System.currentTimeMillis() - start >= 9000);
    }
    pool.releaseConnection(second);
    assertEquals(0, pool.getUsedCount());
  }

  @Test
  public void invalidateAllPoolsClosesFreeAndRenewsUsedConnections() throws Exception {
    ConnectionPool pool = JdbcConnectionPool.getPool(url("invalidate"), USER, PASSWORD, DRIVERS);
    Connection free = pool.getConnection();
    Connection used = pool.getConnection();
    pool.releaseConnection(free);
    // Free connections are closed at once, while a used one stays open for its holder.
    JdbcConnectionPool.invalidateAllPools();
    assertTrue(free.isClosed());
    assertFalse(used.isClosed());

    pool.releaseConnection(used);
    Connection renewed = pool.getConnection();
    // Once released, the invalidated connection is closed and the pool hands out a valid new one.
    assertTrue(used.isClosed());
    assertTrue(renewed.isValid(5));
    pool.releaseConnection(renewed);
  }
}
