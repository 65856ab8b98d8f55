/*
 * Starts an UnboundID in-memory LDAP server filled with the given LDIF entries, and hands out
 * LdapFactory instances that bind to it as the admin user; stop must be called once a test is done
 * with it.
 */
package ch.dunes.login.ldap;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * An in-memory LDAP server on 127.0.0.1 with base dc=example,dc=com, and the LdapFactory settings to reach it.
 */
class DirectoryServer {

    static final String BASE = "dc=example,dc=com";

    final InMemoryDirectoryServer server;

    /**
     * Each String[] is one LDIF entry; with schema false, schema checking is dropped so entries
     * with object classes and attributes outside the default schema can be added.
     */
    DirectoryServer(boolean schema, String[]... entries) throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials("cn=admin," + BASE, "adminpw");
        // Port 0 lets the system choose a free port, which factory reads back with getListenPort.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        if (!schema) {
            config.setSchema(null);
        }
        server = new InMemoryDirectoryServer(config);
        // Entries are added in order, and the server rejects an entry whose parent is absent, so
        // parents must come first.
        for (String[] entry : entries) {
            server.add(entry);
        }
        server.startListening();
    }

    LdapFactory factory(String software) {
        Map<String, String> env = new HashMap<String, String>();
        // The base DN travels as the path of the URL.
        env.put("ch.dunes.ldap.url", "ldap://127.0.0.1:" + server.getListenPort() + "/" + BASE);
        env.put("ch.dunes.ldap.principal", "cn=admin," + BASE);
        env.put("ch.dunes.ldap.password", "adminpw");
        env.put("ch.dunes.ldap.ldap-software", software);
        return new LdapFactory(env);
    }

    void stop() {
        // true also closes client connections that are still open.
        server.shutDown(true);
    }
}
