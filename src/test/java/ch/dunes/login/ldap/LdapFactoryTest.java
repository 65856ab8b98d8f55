/*
 * Runs LdapFactory in its "OpenLdap" mode against one in-memory directory shared by all tests. The
 * directory holds two people and three groups: staff has devs as a member group, and ops contains
 * only bob. The tests cover login, searches with and without a size limit, direct and nested
 * membership, reading and writing attributes through a borrowed context, and the static helpers in
 * LdapHelper and LdapUserHelper. Because the server lives for the whole class, a change a test
 * writes, such as bob's mail, stays in place for the tests that run after it.
 */
package ch.dunes.login.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.query.DunesQueryResult;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.ldap.InitialLdapContext;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LdapFactoryTest {

    private static final String PEOPLE = "ou=people,dc=example,dc=com";
    private static final String GROUPS = "ou=groups,dc=example,dc=com";
    private static final String ALICE = "uid=alice," + PEOPLE;

    private static DirectoryServer directory;
    private static LdapFactory factory;

    /**
     * Started once before all tests and stopped after them, which is why directory and factory are
     * static.
     */
    @BeforeAll
    static void startDirectory() throws Exception {
        // the groups carry an ou: the in-memory server does not match cn as a subtype of the "name" the searches use
        directory = new DirectoryServer(true,
                new String[] { "dn: dc=example,dc=com", "objectClass: domain", "objectClass: dcObject", "dc: example" },
                new String[] { "dn: " + PEOPLE, "objectClass: organizationalUnit", "ou: people" },
                new String[] { "dn: " + GROUPS, "objectClass: organizationalUnit", "ou: groups" },
                new String[] { "dn: " + ALICE, "objectClass: inetOrgPerson", "uid: alice", "cn: Alice Liddell",
                        "sn: Liddell", "displayName: Alice L.", "mail: alice@example.com", "userPassword: alicepw" },
                new String[] { "dn: uid=bob," + PEOPLE, "objectClass: inetOrgPerson", "uid: bob", "cn: Bob Builder",
                        "sn: Builder", "userPassword: bobpw" },
                new String[] { "dn: cn=devs," + GROUPS, "objectClass: groupOfNames", "cn: devs", "ou: groups", "member: " + ALICE },
                new String[] { "dn: cn=staff," + GROUPS, "objectClass: groupOfNames", "cn: staff", "ou: groups", "member: cn=devs," + GROUPS },
                new String[] { "dn: cn=ops," + GROUPS, "objectClass: groupOfNames", "cn: ops", "ou: groups", "member: uid=bob," + PEOPLE });
        factory = directory.factory("OpenLdap");
    }

    @AfterAll
    static void stopDirectory() {
        directory.stop();
    }

    /**
     * Compares by common name in a set, so order and duplicates in the returned elements do not
     * matter.
     */
    private static Set<String> names(Iterable<? extends LdapElement> elements) {
        Set<String> names = new HashSet<String>();
        for (LdapElement element : elements) {
            names.add(element.getCommonName());
        }
        return names;
    }

    @Test
    void loginUser() throws Exception {
        LdapUser alice = factory.loginUser("alice", "alicepw".toCharArray());
        assertEquals(ALICE, alice.getDistinguishedName());
        assertEquals("alice", alice.getId());
        assertEquals("Alice L.", alice.getDisplayName());
        assertEquals("alice@example.com", alice.getEmailAddress());
        assertEquals(Set.of("devs"), names(alice.getGroups()));

        // A wrong password and an unknown user must both end in LdapAuthenticationException rather
        // than in a null or partial user.
        assertThrows(LdapAuthenticationException.class, () -> factory.loginUser("alice", "wrong".toCharArray()));
        // An empty password must also fail, because in LDAP a simple bind with a DN and no
        // password is an unauthenticated bind that a server may accept.
        assertThrows(LdapAuthenticationException.class, () -> factory.loginUser("alice", new char[0]));
        assertThrows(LdapAuthenticationException.class, () -> factory.loginUser("nobody", "pw".toCharArray()));
    }

    @Test
    void searchElements() throws Exception {
        // The user query for "al" is expected to return only Alice, and a group query with empty
        // text returns all three groups.
        assertEquals(Set.of("Alice Liddell"), names(factory.searchElements(LdapHelper.createLdapUserQuery("al", -1)).getElements()));
        assertEquals(Set.of("devs", "staff", "ops"), names(factory.searchElements(LdapHelper.createLdapGroupQuery("", -1)).getElements()));

        // With a limit of 1, a single group comes back and the result is flagged as partial.
        DunesQueryResult limited = factory.searchElements(LdapHelper.createLdapGroupQuery("", 1));
        assertEquals(1, limited.getElements().size());
        assertTrue(limited.isPartialResult());
    }

    @Test
    void nestedGroups() throws Exception {
        LdapUser alice = factory.findUser(ALICE);
        // getAllGroups follows membership upward through groups: alice is a direct member of devs
        // and reaches staff because staff lists devs, while ops is never reached.
        assertEquals(Set.of("devs", "staff"), names(alice.getAllGroups()));
        assertTrue(alice.isMemberOfGroup(factory.findGroup("cn=staff," + GROUPS)));
        assertFalse(alice.isMemberOfGroup(factory.findGroup("cn=ops," + GROUPS)));
        // getUsers on devs returns its direct member, alice.
        assertEquals(Set.of("Alice Liddell"), names(factory.findGroup("cn=devs," + GROUPS).getUsers()));
    }

    @Test
    void elementsAndAttributes() throws Exception {
        // The element type follows the entry found, so an organizationalUnit comes back as
        // LdapOrganizationalUnit, named after its ou value.
        assertTrue(factory.findElement(PEOPLE) instanceof LdapOrganizationalUnit);
        assertEquals("people", ((LdapOrganizationalUnit) factory.findElement(PEOPLE)).getName());
        // The root domain is named after the dc value of the base entry.
        assertEquals("example", factory.getRootDomain().getName());
        assertTrue(factory.hasUsers());

        LdapUser bob = factory.findUser("uid=bob," + PEOPLE);
        // Every context taken with retainLdapContext is handed back in finally, even when an
        // assertion fails.
        InitialLdapContext context = factory.retainLdapContext();
        try {
            factory.setAttribute(bob, "mail", "bob@example.com", context);
            assertEquals("bob@example.com", factory.getAttribute(bob, "mail", context));
        } finally {
            factory.releaseLdapContext(context);
        }
        // The mail is written on the server, and bob is reloaded before getEmailAddress is
        // expected to show it.
        factory.reloadElement(bob);
        assertEquals("bob@example.com", bob.getEmailAddress());
    }

    @Test
    void helpers() throws Exception {
        // Each of *, (, ) and backslash is replaced by a backslash and its two-digit hex code: 2a,
        // 28, 29 and 5c.
        assertEquals("a\\2a\\28b\\29\\5c", LdapHelper.escapeLDAPSearchFilter("a*(b)\\"));
        LdapHelper.LdapElementInfo info = LdapHelper.getConnectionInformationForElementUri(
                new java.net.URI("ldap://host:389/cn=Alice,ou=people,dc=example,dc=com"));
        // The element URI is split into a URI for the parent DN and the full DN of the element.
        assertEquals("ldap://host:389/ou=people,dc=example,dc=com", info.ldapUri.toString());
        assertEquals("cn=Alice,ou=people,dc=example,dc=com", info.distinguishedName);
        // An escaped comma inside the first RDN is not taken as a separator; spaces after commas
        // are dropped from the parent URI, while the DN comes back exactly as given.
        for (String dn : new String[] { "cn=Doe\\, John,ou=staff,dc=acme,dc=test", "cn=x, ou=staff, dc=acme, dc=test" }) {
            info = LdapHelper.getConnectionInformationForElementUri(new java.net.URI("ldap", null, "h", 389, "/" + dn, null, null));
            assertEquals("ldap://h:389/ou=staff,dc=acme,dc=test", info.ldapUri.toString());
            assertEquals(dn, info.distinguishedName);
        }
        // %base is replaced with the base DN taken from the URL's path.
        assertEquals("ou=people,dc=example,dc=com", LdapHelper.getFormattedNamesapce("ldap://host/dc=example,dc=com", "ou=people,%base"));
        // %5C in the URL decodes to a backslash, so the escaped comma stays inside ou=a\,b.
        assertEquals("ou=people,ou=a\\,b,dc=com", LdapHelper.getFormattedNamesapce("ldap://host/ou=a%5C,b,dc=com", "ou=people,%base"));

        // Domain-and-login names compare without regard to case in either part, but a different
        // domain makes them differ.
        assertTrue(LdapUserHelper.areTwoLdapElementsSame("EXAMPLE\\alice", "example\\ALICE"));
        assertFalse(LdapUserHelper.areTwoLdapElementsSame("EXAMPLE\\alice", "OTHER\\alice"));
        // DNs compare without regard to case or to spaces after commas.
        assertTrue(LdapUserHelper.areTwoLdapElementsSame("uid=Alice,dc=Example", "UID=alice, DC=example"));
        assertFalse(LdapUserHelper.areTwoLdapElementsSame("uid=alice,dc=x", "uid=bob,dc=x"));
        LdapUser alice = factory.findUser(ALICE);
        // A login name with a domain prefix and different letter case still picks alice out of the
        // list.
        assertEquals(alice, LdapUserHelper.findUserWithLoginName(List.of(factory.findUser("uid=bob," + PEOPLE), alice), "EXAMPLE\\Alice"));
    }
}
