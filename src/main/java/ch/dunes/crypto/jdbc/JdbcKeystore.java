/*
 * Keeps a single keystore blob in a database table through a shared connection wrapper, so callers
 * pass raw bytes in and out without touching JDBC. Loading and the existence check run a query and
 * then commit, rolling back on failure, so each call ends its own transaction on the shared
 * connection. Saving first calls the existence check to choose between an insert and an update, so
 * that check's commit happens before the write statement is prepared. Statements and result sets
 * are closed in finally blocks, and close errors are swallowed so they never hide the real
 * outcome.
 */
package ch.dunes.crypto.jdbc;

import ch.dunes.crypto.KeyStoreDatasource;
import ch.dunes.log.IgnoredException;
import ch.dunes.util.jdbc.DatasourceConnection;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keystore datasource storing the keystore content in the VMO_Keystore table.
 */
public class JdbcKeystore implements KeyStoreDatasource {

  private final Logger log = LoggerFactory.getLogger(getClass().getName());

  /**
   * Supplied by the caller; every method asks it for the connection again instead of caching it,
   * and commits or rolls back on whatever it returns.
   */
  private DatasourceConnection dsConnection = null;

  public JdbcKeystore(DatasourceConnection aDsConnection) {
    this.dsConnection = aDsConnection;
  }

  @Override
  public byte[] loadKeyStore() throws IOException {
    // Stays null when the table has no row, so callers get null rather than an exception for a
    // missing keystore.
    byte[] retKeyStore = null;
    PreparedStatement statement = null;
    ResultSet rs = null;
    try {
      statement = this.dsConnection.getConnection().prepareStatement("SELECT content FROM VMO_Keystore");
      boolean result = statement.execute();
      if (result) {
        rs = statement.getResultSet();
        // Only the first row is read; any further rows are ignored.
        if (rs.next()) {
          // ok keystore is there, get the bytes
          InputStream in = rs.getBinaryStream(1);
          ByteArrayOutputStream out = new ByteArrayOutputStream();

          byte[] buffer = new byte[10240];
          int bytesRead;
          // Copies in 10240-byte chunks until end of stream, e.g. a 25000-byte blob takes reads of
          // 10240, 10240 and 4520 bytes.
          while ((bytesRead = in.read(buffer, 0, 10240)) != -1) {
            out.write(buffer, 0, bytesRead);
          }
          retKeyStore = out.toByteArray();
        }
      }

      // Ends the read transaction even though nothing was changed.
      this.dsConnection.getConnection().commit();
    }
    catch(Exception ex) {
      try{
        this.dsConnection.getConnection().rollback();
      }
      catch(Exception exIgnore){
        IgnoredException.ignore(exIgnore);
      }
       retKeyStore = null;
      log.warn("Unable to load keystore",ex);
      // The cause is logged above but not chained, so callers see only this message.
      throw new IOException("Unable to load keystore");
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch(Exception ex){
           IgnoredException.ignore(ex);
        }
      }
      if (statement != null) {
        try {
          statement.close();
        }
        catch(Exception ex){
           IgnoredException.ignore(ex);
        }
      }
    }

    return retKeyStore;
  }

  @Override
  public void saveKeyStore(byte[] data) throws IOException {
    boolean success = false;
    PreparedStatement statement = null;
    try {
      // The row count decides insert or update, and that check commits on the same connection
      // before this statement is prepared.
      if (!keyStoreExists()) {
        // The id and name are fixed literals, so only the content column differs between saves.
        statement = this.dsConnection.getConnection().prepareStatement("INSERT INTO VMO_Keystore (id, name, content) VALUES ('keystore-id', 'Dunes', ?)");
      }
      else {
        // With no WHERE clause, every row's content is replaced.
        statement = this.dsConnection.getConnection().prepareStatement("UPDATE VMO_Keystore SET content = ?");
      }

      ByteArrayInputStream in = new ByteArrayInputStream(data);
      // The length comes from the array size, so the driver reads exactly data.length bytes from
      // the stream.
      statement.setBinaryStream(1, in, data.length);
      statement.executeUpdate();
      success = true;
    }
    catch(Exception ex) {
      success = false;
      log.warn("Unable to save keystore", ex);
      throw new IOException("Unable to save keystore");
    }
    finally {
      if (statement != null) {
        try {
          statement.close();
        }
        catch(Exception ex){
           IgnoredException.ignore(ex);
        }
      }
      // Commit or rollback runs in finally so every path ends the transaction; this flag carries a
      // commit error out, since statement errors were already rethrown by the catch above.
      boolean failed = false;
      if (success) {
        try{
           this.dsConnection.getConnection().commit();
           // Runs only after a successful commit, and an error here is reported the same way as a
           // commit failure.
           this.dsConnection.checkpointIfNeeded();
        }
        catch(Exception ex){
          log.warn("Unable to save keystore (commit failed)", ex);
          failed = true;
        }
      }
      else {
        try {
          this.dsConnection.getConnection().rollback();
        }
        catch(Exception ex) {
          log.debug("Unable to rollback keystore changes",ex);
        }
      }

      if (failed) throw new IOException("Unable to save keystore (commit failed)");
    }
  }

  @Override
  public boolean keyStoreExists() {
    PreparedStatement statement = null;
    ResultSet rs = null;
    boolean keystoreExists = false;
    try {
      statement = this.dsConnection.getConnection().prepareStatement("SELECT COUNT(*) FROM VMO_Keystore");
      boolean result = statement.execute();
      if (result) {
        rs = statement.getResultSet();
        if (rs.next()) {
          int count = rs.getInt(1);
          // Any positive count means present, so several rows still give true.
          keystoreExists = (count > 0); 
        }
      }

      this.dsConnection.getConnection().commit();
    }
    catch(Exception ex) {
      try{
        this.dsConnection.getConnection().rollback();
      }
      catch(Exception exIgnore){
        IgnoredException.ignore(exIgnore);
      }
      // Errors give false rather than throwing, so a failing query makes saveKeyStore attempt an
      // INSERT.
      keystoreExists = false;
      log.warn("Unable to check keystore existence",ex);
    }
    finally {
      if (rs != null) {
        try {
          rs.close();
        }
        catch(Exception ex){
           IgnoredException.ignore(ex);
        }
      }
      if (statement != null) {
        try {
          statement.close();
        }
        catch(Exception ex){
           IgnoredException.ignore(ex);
        }
      }
    }

    return keystoreExists;
  }
}
