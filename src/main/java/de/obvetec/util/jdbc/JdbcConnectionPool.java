package de.obvetec.util.jdbc;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Numbers;
import de.obvetec.util.PropertiesGroup;
import de.obvetec.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * JDBC connection pool
 */
public class JdbcConnectionPool implements ConnectionPool {

  /** regular logger for this class */
  private static final ErrorLogger logger = ErrorLogger
      .getLogger(JdbcConnectionPool.class);

  /* registry of used name to use them yust once at the same time */
  private static final Hashtable<String, JdbcConnectionPool> name2pool
      = new Hashtable<>();

  /** default number of allowed connections ({@value}) */
  private static final int DEFAULT_CONNECTIONS = 10;

  /** default connection timeout in milliseconds ({@value}) */
  private static final int DEFAULT_TIMEOUT = 1200000;

  /** time in milliseconds to retry aquiring a connection after {@link 
   * #DEFAULT_CONNECTIONS} has bee exceeded. */
  private final static long RETRY_TIME = 10000;

  private byte[] lastIP;

  /** connection pool name used for pool registry */
  private String poolName = null;

  /** number of allowed connections to database */
  private final int dbMaxConn;

  /** all the connection properties of this pool */
  private ConnectionProperties connProps;

  /** list of connections which are not used by the owner */
  private final List<PooledConnection> freeConnections;

  /** list of connections which are used by the owner */
  private final List<PooledConnection> usedConnections;

  /**
   * private constructor for pool creation. Use 
   * {@link #getPool(String, String, String, String)} for public instances.
   * 
   * @param poolName       connection pool name
   * @param connectionUrl  JDBC url
   * @param dbUser         the database user
   * @param dbPassword     the database password
   * @param poolSize       the number of connections in the pool. When all are 
   *                       in use, we'll wait to get the next free or reuse the 
   *                       oldest one.
   * @param timeout        the time in milliseconds until a connection that was 
   *                       used once must be reevaluated.
   */
  private JdbcConnectionPool(String poolName, String connectionUrl, String dbUser,
      String dbPassword, int poolSize, int timeout) {
    if (logger.isInfoEnabled()) {
      logger.info("creating connection pool '" + poolName + "'");
    }
    this.dbMaxConn = poolSize;
    this.poolName = poolName;
    this.connProps = new ConnectionProperties(connectionUrl, dbUser, dbPassword,
        timeout);

    // Slots start without a JDBC connection; connections are opened lazily in allocate. With size
    // 0 every getConnection waits RETRY_TIME and then throws.
    freeConnections = new ArrayList<>(dbMaxConn);
    usedConnections = new ArrayList<>(dbMaxConn);
    for (int i = 0; i < dbMaxConn; i++) {
      PooledConnection pooledConnection = new PooledConnection();
      freeConnections.add(pooledConnection);
    }
    if (logger.isInfoEnabled()) {
      logger.info("connection url is " + connProps.url);
    }
  }

  /**
   * @param driverPropertiesPath the path to the driver properties file. Put in
   *   value that cannot be resolved if you want to use the default driver 
   *   classes of postgresql and mysql.
   * @see #getPool(String, String, String, int, int, String)
   */
  public static ConnectionPool getPool(String connectionURL, String username,
      String password, String driverPropertiesPath) {
    return getPool(connectionURL, username, password, DEFAULT_CONNECTIONS,
        DEFAULT_TIMEOUT, driverPropertiesPath);
  }

  /** 
   * Get connection pool based on PropertiesGroup. Expected properties:
   * <ul>
   * <li>url - jdbc connection url</li>
   * <li>username - db user name</li>
   * <li>password - db password</li>
   * <li>size (optional) - number of connections to hold in the pool. 
   * Default is 10</li>
   * <li>connectionTimeout (optional) - time to wait until a connection is 
   * closed if it has not been used. Default is 20 minutes (1200000 
   * milliseconds)</li>
   * </ul>
   *
   * @param driverPropertiesPath the path to the driver properties file. Put in 
   *   value that cannot be resolved if you want to use the default driver 
   *   classes of postgresql and mysql.
   * @see #getPool(String, String, String, int, int, String)
   * */
  public static ConnectionPool getPool(PropertiesGroup poolProperties,
      String driverPropertiesPath) {
    String url = poolProperties.get("url");
    String username = poolProperties.get("username");
    String password = poolProperties.get("password");
    int poolSize = Numbers.parseInt(poolProperties.get("size"), DEFAULT_CONNECTIONS);
    int connectionTimeout = Numbers.parseInt(
        poolProperties.get("connectionTimeout"), DEFAULT_TIMEOUT);
    return (getPool(url, username, password, poolSize, connectionTimeout,
        driverPropertiesPath));
  }

  /**
   * Determine a pool name for pool registry based on connection data.
   */
  private static String buildPoolName(String connectionURL, String username, String password) {
    String poolName = connectionURL;
    if (username != null && password != null) {
      if (poolName.contains("?")) {
        poolName += "&";
      } else {
        poolName += "?";
      }
      poolName += "user=" + username;
    }
    return poolName;
  }

  private static ConnectionPool getPool(String connectionUrl, String dbUser,
      String dbPassword, int poolSize, int timeout, String driverPropertiesPath) {
    String poolName = buildPoolName(connectionUrl, dbUser, dbPassword);

    // Creation happens under the registry lock, so one name never gets two pools. An existing pool
    // is returned unchanged, and poolSize and timeout of later calls are ignored.
    synchronized (name2pool) {
      JdbcConnectionPool cp = name2pool.get(poolName);

      if (cp == null) {
        try {
          DriverProperties.getInstance(driverPropertiesPath).loadDriver(connectionUrl);
        } catch (ClassNotFoundException e) {
          logger.error(e.getMessage(), e);
          // Callers get null, not an exception, when the driver class cannot be loaded.
          return null;
        }
        cp = new JdbcConnectionPool(poolName, connectionUrl, dbUser, dbPassword,
            poolSize, timeout);
        name2pool.put(poolName, cp);
      }
      return cp;
    }
  }

  
  /**
   * Wait until the next connection gets available.
   */
  private PooledConnection allocateFree() {
    // Waits at most RETRY_TIME (10 s) in total. A release wakes one waiter through notify; if the
    // deadline passes or the thread is interrupted, an idle used connection is reclaimed,
    // otherwise a RuntimeException is thrown.
    PooledConnection freeConnection = getFreeConnection();
    if (freeConnection == null) {
      /* the wait endtime */
      long endTime = getNow() + RETRY_TIME;
      synchronized (this) {
        do {
          try {

            logger.debug("No free connection found. Waiting some time an retry.");
            /*
             * wait until the next timeout or a loop because somebody else was faster 
             * to find the free connection. 
             */
            wait(RETRY_TIME);
          } catch (InterruptedException e) {
            // Passes the wake-up on so another waiting thread is not left sleeping, keeps the
            // interrupt for the caller and stops waiting.
            notify();
            logger.warn(e.getMessage(), e);
            Thread.currentThread().interrupt();
            break;
          }
          logger.debug("Retrying to get a free conenction.");
          freeConnection = getFreeConnection();
        } while (freeConnection == null && getNow() < endTime);
      }
    }

    if (freeConnection == null) {
      freeConnection = closeOldest();
      if (freeConnection == null) {
        //pool is empty!
        throw new RuntimeException(
            "There is no free connection in the connection pool");
      }
    }

    return freeConnection;
  }

  /*
   * Closes the used connection that has been unused longest (more than 15 
   * minutes) and returns it for reuse, or null if there is none.
   */
  private PooledConnection closeOldest() {
    long now = getNow();
    PooledConnection retVal = null;
    // Only used connections idle for more than 15 minutes qualify, not those still being handed
    // out. Among them the one with the largest idle time wins, because maxDelta is raised to each
    // better candidate.
    long maxDelta = 15 * 60 * 1000; //max 15 minutes
    int maxId = -1;

    // Both lists are guarded by the usedConnections monitor; the pool's own monitor only serves
    // wait/notify.
    synchronized (this.usedConnections) {
      for (int i = 0; i < this.usedConnections.size(); i++) {
        PooledConnection pooledConnection = this.usedConnections.get(i);
        if (pooledConnection == null) {
          logger.fatal("pooledConnection object is null - removing it");
          this.usedConnections.remove(i);
          i--;
          continue;
        }
        long dif = now - pooledConnection.lastUsed;
        if (dif > maxDelta && !pooledConnection.allocating) {
          maxDelta = dif;
          maxId = i;
          retVal = pooledConnection;
        }
      }
      if (retVal != null) {
        retVal.allocating = true;
      }
    }

    if (maxId == -1) {
      retVal = null;
    } else {
      // The slot stays in usedConnections and is handed to the new caller. Its previous holder's
      // Connection is closed under it.
      deleteConnection(retVal);
    }

    return (retVal);
  }

  private void deleteConnection(PooledConnection pooledConnection) {
    try {
      pooledConnection.connection.close();
    } catch (Exception e) {
      logger.warn("error closing connection", e);
    }
    pooledConnection.connection = null;
  }

  @Override
  public void releaseConnection(Connection connection) {
    if (connection == null) {
      return;
    }

    boolean found = false;
    try {
      synchronized (this.usedConnections) {
        for (int i = 0; i < this.usedConnections.size(); i++) {
          PooledConnection pooledConnection = this.usedConnections.get(i);
          if (pooledConnection == null) {
            logger.fatal("pooledConnection object is null - remove it?");
            this.usedConnections.remove(i);
            i--;
            continue;
          }
          // Matched by identity, so only the exact Connection returned by getConnection is
          // released.
          if (pooledConnection.connection == connection) {
            found = true;
            releaseConnection(i, pooledConnection);
            break;
          }
        }
      }
    } catch (RuntimeException re) {
      //should never come here, but if we do so, we want the error for sure
      logger.error(re.getMessage(), re);
      throw re;
    } finally {
      // Notifies in finally so a thread waiting in allocateFree is woken even when the release
      // threw.
      synchronized (this) {
        notify();
      }
    }
    if (!found) {
      logger.error("Connection to close not found in pool.");
    }
  }

  private void releaseConnection(int position, PooledConnection pooledConnection) {
    synchronized (this.usedConnections) {
      // A negative position means search for the slot by identity.
      if (position < 0) {
        for (int i = 0; i < this.usedConnections.size(); i++) {
          PooledConnection foundConnection = this.usedConnections.get(i);
          if (pooledConnection == foundConnection) {
            position = i;
            break;
          }
        }
      }
      if (position < 0) {
        logger.error("pooledConnection to release not found");
      } else {
        this.usedConnections.remove(position);
        this.freeConnections.add(pooledConnection);
        int freeCount = getFreeCount();

        /*
         * show warning when there are nearly all connections used.
         */
        String freeMsg = "Free pool connections in " + this.poolName + ": "
            + freeCount + "/" + this.dbMaxConn;
        // Thresholds: fewer than 2 free logs an error, fewer than a tenth of the pool a warning.
        // With size 50 a warning shows below 5 free; with the default 10 the tenth is 1, already
        // covered by the error case.
        if (freeCount < 2) {
          logger.error(freeMsg);
        } else if (freeCount < (dbMaxConn / 10)) {
          logger.warn(freeMsg);
        } else {
          if (logger.isDebugEnabled()) {
            logger.debug(freeMsg);
          }
        }
      }
    }
    return;
  }

  @Override
  public Connection getConnection() throws SQLException {
    logger.debug("getConnection called");
    try {
      PooledConnection freeConnection = allocateFree();

      try {
        allocate(freeConnection);
      } catch (SQLException se) {
        // Puts the slot back on the free list when opening fails, so the pool does not shrink.
        releaseConnection(-1, freeConnection);
        throw se;
      } catch (RuntimeException re) {
        releaseConnection(-1, freeConnection);
        throw re;
      }
      return freeConnection.connection;

    } catch (SQLException e) {
      logger.error("error creating connection for " + this.poolName + " : "
          + this.connProps.url, e);
      throw e;
    }
  }

  private int getFreeCount() {
    synchronized (this.usedConnections) {
      return (this.freeConnections.size());
    }
  }

  private PooledConnection getFreeConnection() {
    PooledConnection connection;
    synchronized (this.usedConnections) {
      if (this.freeConnections.size() > 0) {
        // Takes the last free slot and moves it to usedConnections under the same lock, so a slot
        // is never in both lists.
        connection = this.freeConnections.remove(this.freeConnections.size() - 1);
        if (connection == null) {
          logger.error("freeConnection is null");
        }
        this.usedConnections.add(connection);
        connection.allocating = true;
      } else {
        connection = null;
      }
    }
    return (connection);
  }

  private void allocate(PooledConnection pooledConnection) throws SQLException {
    long now = getNow();

    if (pooledConnection.connection != null) {
      /*
       * check, if connection is old.
       */
      if (pooledConnection.lastUsed < (now - this.connProps.connectionTimeout)) {
        deleteConnection(pooledConnection);
      }
    }
    // Set before the connection is opened, so a slot whose open fails still carries the new time.
    pooledConnection.lastUsed = now;
    pooledConnection.allocating = false;

    // A slot gets a fresh connection when it has none, was invalidated, or was closed from
    // outside. A connection still marked valid but found closed is taken as a lost server, so the
    // whole pool is invalidated first.
    if (pooledConnection.connection == null || !pooledConnection.valid
        || pooledConnection.connection.isClosed()) {
      if (pooledConnection.connection != null && pooledConnection.valid) {
        invalidatePool();
      }
      if (pooledConnection.connection != null && !pooledConnection.valid) {
        try {
          pooledConnection.connection.close();
        } catch (Throwable t) {
          logger.warn("Error while closing invalid connection", t);
        }
      }
      pooledConnection.connection = null;

      // A changed database host address also invalidates the pool. A failed lookup is only logged,
      // and the connection is still attempted.
      try {
        byte[] currentIP = getIPfromConnectionUrl();
        if (lastIP != null && !isSameIP(currentIP, lastIP)) {
          invalidatePool();
        }
        lastIP = currentIP;
      } catch (Exception e) {
        logger.error("error while getting IP address for database url "
            + this.connProps.url, e);
      }

      logger.debug("creating connection to " + this.connProps.url);

      pooledConnection.connection = DriverManager.getConnection(connProps.url,
          this.connProps.properties);
      pooledConnection.valid = true;
    }
  }

  private byte[] getIPfromConnectionUrl() throws MalformedURLException,
      UnknownHostException {
    byte[] ip;

    int protocolEnd = this.connProps.url.indexOf("://");
    if (protocolEnd < 0) {
      ip = null;
    } else {
      String url = "file" + this.connProps.url.substring(protocolEnd);

      int unnecessarySignPos = url.indexOf(";");
      if (unnecessarySignPos > 0) {
        url = url.substring(0, unnecessarySignPos);
      }
      URL connectionUrl = new URL(url);
      String host = connectionUrl.getHost();
      logger.debug("database host = " + host);
      ip = InetAddress.getByName(host).getAddress();
    }
    return ip;
  }

  private boolean isSameIP(byte[] ip1, byte[] ip2) {
    boolean same = false;
    // Null arrays or different lengths, such as a 4-byte against a 16-byte address, count as
    // different.
    if (ip1 != null && ip2 != null && ip1.length == ip2.length) {
      for (int i = 0; i < ip1.length; i++) {
        if (ip1[i] != ip2[i]) {
          return same;
        }
      }
      same = true;
    }
    return same;
  }

  private void invalidatePool() {
    synchronized (this.usedConnections) {
      logger.info("Invalidating connection pool for pool \"" + this.poolName
          + "\".");
      int freeCount = 0;

      // Free connections are closed at once. If close() throws, the connection stays set but
      // invalid, and allocate closes it again before reuse.
      for (PooledConnection pooledConnection : this.freeConnections) {
        pooledConnection.valid = false;
        if (pooledConnection.connection != null) {
          freeCount++;

          try {
            pooledConnection.connection.close();
            pooledConnection.connection = null;
          } catch (Throwable t) {
            logger.warn("Error while closing invalid connection", t);
          }
        }
      }

      // Used connections are only marked invalid; allocate closes and reopens them when the slot
      // is next handed out.
      for (PooledConnection pooledConnection : this.usedConnections) {
        pooledConnection.valid = false;
      }

      if (logger.isDebugEnabled()) {
        logger.debug("Closed " + freeCount + " free connections and invalidated "
            + this.usedConnections.size() + " used connections in pool \""
            + this.poolName + "\".");
      }
    }
  }

  private long getNow() {
    return System.currentTimeMillis();
  }

  public int getUsedCount() {
    return this.usedConnections.size();
  }

  @Override
  public String toString() {
    return "ConnectionPool: " + this.poolName;
  }

  @SuppressWarnings("unused")
  private class PooledConnection {
    public Connection connection = null;
    public long lastUsed = 0; //time in millis, when the connection was used last
    /**
     * False until a connection has been opened successfully, and again after invalidatePool.
     */
    public boolean valid = false;
    /**
     * True from taking the slot until allocate stamps lastUsed, so closeOldest does not hand it out
     * a second time.
     */
    public boolean allocating = false;
    public int reusageCount = 0;

    PooledConnection() {
    }
  }

  private class ConnectionProperties {

    final Properties properties;
    final String url;
    private final int connectionTimeout;

    ConnectionProperties(String connectionUrl, String dbUser, String dbPassword,
        int timeout) {
      this.properties = new Properties();
      this.url = connectionUrl;
      if (dbUser != null) {
        properties.put("user", dbUser);
      }
      if (dbPassword != null) {
        properties.put("password", dbPassword);
      }
      this.connectionTimeout = timeout;
    }
  }

  /**
   * Container class for JDBC driver properties
   */
  private static class DriverProperties {

    private static final Map<String, String> defaultDriverClasses = 
        new HashMap<>(2);
    private static DriverProperties instance;

    static { // filling map with default driver classes
      defaultDriverClasses.put("postgresql", "org.postgresql.Driver");
      defaultDriverClasses.put("mysql", "org.gjt.mm.mysql.Driver");
    }

    private List<String> loadedDrivers = new ArrayList<>(2);
    private PropertiesGroup driverProperties;

    private DriverProperties(String driverPropertiesPath) {
      try {
        this.driverProperties =
            loadDriverProperties(Strings.assurePrefix("/", driverPropertiesPath));
      } catch (IOException ioe) {
        logger.error(ioe.getMessage(), ioe);
      }
    }

    /**
     * Singleton: only the path from the first call is read; later paths are ignored.
     */
    public synchronized static DriverProperties getInstance(
        String driverPropertiesPath) {
      if (instance == null) {
        instance = new DriverProperties(driverPropertiesPath);
      }
      return instance;
    }

    public void loadDriver(String connectionURL) throws ClassNotFoundException {
      // Keyed by the full URL, so each distinct URL triggers one lookup and Class.forName, even if
      // two URLs use the same driver.
      if (!this.loadedDrivers.contains(connectionURL)) {
        String driverName =
            connectionURL.split("//")[0].toLowerCase().split(":")[1];
        String driverClassName = null;
        if (driverProperties != null){
          driverClassName = driverProperties.get(driverName + ".class");
        }
        // Falls back to the built-in postgresql or mysql class when the properties give none.
        if (driverClassName == null) {
          driverClassName = defaultDriverClasses.get(driverName);
        }
        if (driverClassName == null) {
          throw new ClassNotFoundException("no driver class for " + driverName);
        }
        Class.forName(driverClassName);
        this.loadedDrivers.add(connectionURL);
      }
    }

    /*
     * driver properties
     */
    private PropertiesGroup loadDriverProperties(String driverPropertiesPath)
        throws IOException {
      if (driverPropertiesPath == null
          || JdbcConnectionPool.class.getResource(driverPropertiesPath) == null) {
        return null;
      }
      Properties properties = new Properties();
      try (InputStream in = JdbcConnectionPool.class
          .getResourceAsStream(driverPropertiesPath)) {
        properties.load(in);
      }
      return new PropertiesGroup(properties, "jdbc.driver");
    }

  }

  public static void invalidateAllPools() {
    synchronized (name2pool) {
      for (JdbcConnectionPool pool : name2pool.values()) {
        pool.invalidatePool();
      }
    }
  }
}
