/*
 * Static helpers for comparing LDAP names and matching or resolving users and elements. They take
 * a user collection, a DN collection or two DN strings and do not keep state between calls.
 */
package ch.dunes.login.ldap;

import ch.dunes.log.IgnoredException;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.ldap.LdapName;

public class LdapUserHelper {

    /**
     * Returns the first element for which isMatchingLoginName holds, or null; every element must
     * be an LdapUser or the cast fails.
     */
    public static LdapUser findUserWithLoginName(Collection users, String loginName) {
        Iterator iter = users.iterator();
        while (iter.hasNext()) {
            LdapUser user = (LdapUser) iter.next();
            if (user.isMatchingLoginName(loginName)) return user;
        }
        return null;
    }

    /**
     * Resolves each DN through the factory; null results and DNs that throw NamingException are
     * dropped, and a null input gives an empty Vector.
     */
    public static Collection convertDNCollection(ILdapFactory factory, Collection asDN) {
        Vector result = new Vector();
        if (asDN != null) {
            Iterator iter = asDN.iterator();
            while (iter.hasNext()) {
                String fullName = (String) iter.next();
                try {
                    LdapElement elem = factory.findElement(fullName);
                    if (elem != null) {
                        result.add(elem);
                    }
                } catch (NamingException e) {
                    IgnoredException.ignore(e);
                }
            }
        }
        return result;
    }

    /**
     * Equal references, including both null, match; one null does not.
     */
    public static boolean areTwoLdapElementsSame(String elementDn1, String elementDn2) {
        if (elementDn1 == elementDn2) {
            return true;
        }
        if ((elementDn1 == null) || (elementDn2 == null)) {
            return false;
        }
        int indexOf = elementDn1.indexOf('\\');
        int otherIndex = elementDn2.indexOf('\\');
        // When both values are "DOMAIN\name" forms, domain and name are compared ignoring case,
        // e.g. "corp\Bob" equals "CORP\bob".
        if ((indexOf != -1) && (otherIndex != -1)) {
            String cn = elementDn1.substring(indexOf + 1);
            String domain = elementDn1.substring(0, indexOf);
            String otherCn = elementDn2.substring(otherIndex + 1);
            String otherDomain = elementDn2.substring(0, otherIndex);
            return cn.equalsIgnoreCase(otherCn) && domain.equalsIgnoreCase(otherDomain);
        }
        // Otherwise both are compared as parsed LdapName values rather than as strings; a value
        // that fails to parse makes the result false.
        try {
            Name thisName = new LdapName(elementDn1);
            Name otherName = new LdapName(elementDn2);
            return thisName.compareTo(otherName) == 0;
        } catch (InvalidNameException e) {
            return false;
        }
    }
}
