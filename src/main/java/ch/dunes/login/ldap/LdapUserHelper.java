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

    public static LdapUser findUserWithLoginName(Collection users, String loginName) {
        Iterator iter = users.iterator();
        while (iter.hasNext()) {
            LdapUser user = (LdapUser) iter.next();
            if (user.isMatchingLoginName(loginName)) return user;
        }
        return null;
    }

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

    public static boolean areTwoLdapElementsSame(String elementDn1, String elementDn2) {
        if (elementDn1 == elementDn2) {
            return true;
        }
        if ((elementDn1 == null) || (elementDn2 == null)) {
            return false;
        }
        String dn = elementDn1;
        String otherDn = elementDn2;
        int indexOf = dn.indexOf('\\');
        int otherIndex = otherDn.indexOf('\\');
        if ((indexOf != -1) && (otherIndex != -1)) {
            String cn = dn.substring(indexOf + 1);
            String domain = dn.substring(0, indexOf);
            String otherCn = otherDn.substring(otherIndex + 1);
            String otherDomain = otherDn.substring(0, otherIndex);
            return cn.equalsIgnoreCase(otherCn) && domain.equalsIgnoreCase(otherDomain);
        }
        try {
            Name thisName = new LdapName(dn);
            Name otherName = new LdapName(otherDn);
            return thisName.compareTo(otherName) == 0;
        } catch (InvalidNameException e) {
            return false;
        }
    }
}
