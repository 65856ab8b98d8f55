/*
 * Builds HSQLDB-backed JdbcKeystore instances for tests, using user SA with an empty password.
 * create runs the VMO_Keystore.sql resource from JdbcKeystore's package on a new
 * DatasourceConnection and commits. manager wraps an in-memory database named by the caller in a
 * KeyStoreManager.
 */
package ch.dunes.crypto;

import ch.dunes.crypto.jdbc.JdbcKeystore;
import ch.dunes.util.jdbc.DatasourceConnection;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Statement;

/**
 * A JdbcKeystore on an HSQLDB database whose VMO_Keystore table is created from the shipped SQL.
 */
public class KeystoreDatabase {

    public static JdbcKeystore create(String url) throws Exception {
        DatasourceConnection connection = new DatasourceConnection(url, "SA", "");
        try (InputStream in = JdbcKeystore.class.getResourceAsStream("VMO_Keystore.sql");
                Statement statement = connection.getConnection().createStatement()) {
            statement.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // DatasourceConnection turns auto-commit off, so the script's work is committed
        // explicitly.
        connection.getConnection().commit();
        return new JdbcKeystore(connection);
    }

    public static KeyStoreManager manager(String database, String password) throws Exception {
        // Each database name gives a separate in-memory database, so managers built with different
        // names hold separate keystores.
        return new KeyStoreManager(create("jdbc:hsqldb:mem:" + database), password.toCharArray());
    }
}
