/*
 * Logs in against two in-memory directories shaped like different LDAP products, and checks the
 * users and groups the factory returns. The embedded case uses a schema-checked server with
 * groupOfUniqueNames membership. The Active Directory case turns schema checking off so entries
 * can carry sAMAccountName, memberOf and objectSid. In that case group membership comes both from
 * memberOf and from a primary group found by SID. The same test also compares the two
 * SID-to-string converters.
 */
package ch.dunes.login.ldap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class DirectoryKindsTest {

    private static final String USERS = "cn=Users,dc=example,dc=com";

    /** S-1-5-21-1-2-3-1105: revision, count, authority, then the sub-authorities low byte first. */
    private static final byte[] CAROL_SID = { 1, 5, 0, 0, 0, 0, 0, 5, 21, 0, 0, 0, 1, 0, 0, 0, 2, 0, 0, 0, 3, 0, 0, 0,
            0x51, 0x04, 0, 0 };

    /**
     * Collects common names into a set so the assertions do not depend on the order of getGroups.
     */
    private static Set<String> groupNames(LdapUser user) {
        Set<String> names = new HashSet<String>();
        for (LdapGroup group : user.getGroups()) {
            names.add(group.getCommonName());
        }
        return names;
    }

    @Test
    void embeddedLdap() throws Exception {
        String alice = "uid=alice,ou=people,dc=example,dc=com";
        DirectoryServer directory = new DirectoryServer(true,
                new String[] { "dn: dc=example,dc=com", "objectClass: domain", "objectClass: dcObject", "dc: example" },
                new String[] { "dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people" },
                new String[] { "dn: " + alice, "objectClass: inetOrgPerson", "uid: alice", "cn: Alice", "sn: A",
                        "userPassword: alicepw" },
                new String[] { "dn: cn=devs,dc=example,dc=com", "objectClass: groupOfUniqueNames", "cn: devs",
                        "uniqueMember: " + alice });
        try {
            // The software name passed to factory selects the directory flavour; alice logs in by
            // uid and is found at her full DN.
            LdapUser user = directory.factory("Embedded LDAP").loginUser("alice", "alicepw".toCharArray());
            assertEquals(alice, user.getDistinguishedName());
            // In this data, membership comes only from the uniqueMember value on cn=devs.
            assertEquals(Set.of("devs"), groupNames(user));
        } finally {
            directory.stop();
        }
    }

    @Test
    void activeDirectory() throws Exception {
        // "objectSid::" is LDIF for a base64 value, so Carol's SID is stored as raw bytes, while
        // the Domain Users group stores its SID as plain text.
        DirectoryServer directory = new DirectoryServer(false,
                new String[] { "dn: dc=example,dc=com", "objectClass: domain", "dc: example" },
                new String[] { "dn: " + USERS, "objectClass: container", "cn: Users" },
                new String[] { "dn: cn=Carol," + USERS, "objectClass: user", "cn: Carol", "sAMAccountName: carol",
                        "displayName: Carol C.", "memberOf: cn=Admins," + USERS, "primaryGroupID: 513",
                        "objectSid:: " + Base64.getEncoder().encodeToString(CAROL_SID), "userPassword: carolpw" },
                new String[] { "dn: cn=Admins," + USERS, "objectClass: group", "cn: Admins", "member: cn=Carol," + USERS },
                new String[] { "dn: cn=Domain Users," + USERS, "objectClass: group", "cn: Domain Users",
                        "objectSid: S-1-5-21-1-2-3-513" });
        try {
            LdapFactory factory = directory.factory("Active Directory");
            LdapUser carol = factory.loginUser("carol", "carolpw".toCharArray());
            assertEquals("carol", carol.getId());
            assertEquals("Carol C.", carol.getDisplayName());
            // Domain Users is not named in Carol's entry, yet it is expected among her groups; its
            // SID ends in her primaryGroupID 513 under the same domain prefix as hers.
            assertEquals(Set.of("Admins", "Domain Users"), groupNames(carol));
            assertEquals("Domain Users", factory.findGroupByObjectSID("S-1-5-21-1-2-3-513").getCommonName());
            assertEquals("S-1-5-21-1-2-3-1105", LdapUser.getSIDAsString(CAROL_SID));
            assertEquals("S-1-5-21-1-2-3-1105", LdapGroup.binarySidToStringSidNew(CAROL_SID));
            byte[] wideAuthority = { 1, 0, 1, 2, 0, 0, 1, 5 };
            // For this array the converters differ: getSIDAsString writes the authority as a
            // decimal number, which the string concatenation of the long produces, while
            // binarySidToStringSidNew writes it in hex with a 0x prefix.
            assertEquals("S-1-" + 0x010200000105L, LdapUser.getSIDAsString(wideAuthority));
            assertEquals("S-1-0x010200000105", LdapGroup.binarySidToStringSidNew(wideAuthority));
        } finally {
            directory.stop();
        }
    }
}
