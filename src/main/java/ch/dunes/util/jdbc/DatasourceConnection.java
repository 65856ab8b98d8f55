package ch.dunes.util.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * One JDBC connection, opened on first use with auto-commit off: its users commit and roll back themselves.
 */
public class DatasourceConnection {

  private final String url;

  private final String user;

  private final String password;

  private Connection connection = null;

  public DatasourceConnection(String url, String user, String password) {
    this.url = url;
    this.user = user;
    this.password = password;
  }

  public synchronized Connection getConnection() throws SQLException {
    if (connection == null) {
      connection = DriverManager.getConnection(url, user, password);
      connection.setAutoCommit(false);
    }
    return connection;
  }

  /**
   * Writes the embedded HSQLDB database to its files; does nothing on other databases.
   */
  public void checkpointIfNeeded() throws SQLException {
    if (url.startsWith("jdbc:hsqldb:")) {
      Statement statement = getConnection().createStatement();
      try {
        statement.execute("CHECKPOINT");
      } finally {
        statement.close();
      }
    }
  }
}
