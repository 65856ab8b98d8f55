/*
 * Models a directory user: reads name, id, mail and principal attributes from LDAP attributes or a
 * Properties object and collects the groups the user directly belongs to. The group list is built
 * in init, chosen by the factory's configured directory type; the direct groups then feed the
 * recursive membership check and the transitive walk that collects every group. Login-name
 * matching and the short user name both read the same id and principal fields that the init
 * methods fill. getSIDAsString turns a binary objectSid into the text form used to find the
 * primary group.
 */
package ch.dunes.login.ldap;

import ch.dunes.log.IgnoredException;
import ch.dunes.query.DunesQueryResult;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * Serializable; the user's direct groups are held in m_groups and the other fields come from the
 * init methods.
 */
public class LdapUser extends LdapElement implements Serializable {

    /**
     * Changing this value makes instances serialized with the current one unreadable.
     */
    private static final long serialVersionUID = 4L;

    /**
     * Filled from userPrincipalName, the same source as m_userPrincipalName, but compared
     * case-sensitively in isMatchingLoginName.
     */
    private String m_ldapLoginName = null;

    /**
     * Read from the factory's user-id attribute; initBasicAttributes falls back to the common name
     * when it is absent.
     */
    private String m_id = null;

    private String m_userPrincipalName = null;

    private String m_displayName = null;

    /**
     * Direct groups only; init clears and refills it, and addGroup appends without checking for
     * duplicates.
     */
    private Collection<LdapGroup> m_groups = new Vector<LdapGroup>();

    private String m_email;

    /**
     * Both Active Directory fields are set only by init on that directory type and together give
     * the primary group's SID.
     */
    private String m_primaryGroupID = null;

    private String m_objectSID = null;

    public LdapUser(ILdapFactory factory) {
        super(factory);
    }

    /**
     * A user is a member of e if any direct group is, or transitively contains, e; the shared set
     * of processed elements is passed on so group recursion can stop on cycles.
     */
    @Override
    protected boolean subclassIsMemberOf(LdapElement e, Set<LdapElement> alreadyProcessedElements) {
        Iterator<LdapGroup> iterator = getGroups().iterator();
        while (iterator.hasNext()) {
            LdapGroup group = iterator.next();
            if (group.internalIsMemberOf(e, alreadyProcessedElements)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clearing first makes a repeated init replace the group list instead of adding to it. A
     * directory type other than the ones tested here throws IllegalStateException.
     */
    @Override
    public void init(InitialLdapContext ctx, Attributes objAttrs) throws NamingException {
        initBasicAttributes(objAttrs);
        m_groups.clear();
        // Active Directory does not list the primary group in memberOf, so it is derived from the
        // user's SID and primarygroupid, then memberOf is resolved as well.
        if (getFactory().getM_ldapSoftware().equals("Active Directory")) {
            LdapGroup group;
            m_primaryGroupID = getStringAttribute(objAttrs, "primarygroupid");
            m_objectSID = LdapUser.getSIDAsString((byte[]) objAttrs.get("objectsid").get());
            // A failed primary-group lookup is logged and does not stop memberOf resolution; the
            // stack trace is logged only at debug level.
            if ((m_primaryGroupID != null) && (m_objectSID != null)) try {
                group = retrieveActiveDirectoryPrimaryGroup(m_primaryGroupID, m_objectSID);
                if (group != null) {
                    m_groups.add(group);
                } else System.out.println(group);
            } catch (NamingException e) {
                log.warn("LDAP Warning : " + e, e);
            } catch (Exception e) {
                if (log.isDebugEnabled()) log.error("LDAP Error : " + e, e); else log.error("LDAP Error : " + e);
            }
            // Each memberOf value is a group DN resolved through the factory; unresolvable DNs and
            // null results are skipped.
            Attribute att = objAttrs.get(getFactory().getMemberOfTag());
            if (att != null) {
                NamingEnumeration myEnum = att.getAll();
                while (myEnum.hasMoreElements()) {
                    Object fullName = myEnum.nextElement();
                    try {
                        group = (LdapGroup) getFactory().findLdapElement(ctx, fullName.toString());
                        if (group != null) {
                            m_groups.add(group);
                        }
                    } catch (NamingException e) {
                        // groups that cannot be resolved are skipped
                    } catch (Exception e) {
                        if (log.isDebugEnabled()) log.error("LDAP Error : " + e, e); else log.error("LDAP Error : " + e);
                    }
                }
            }
        } else if (getFactory().getM_ldapSoftware().equals("OpenLdap") || getFactory().getM_ldapSoftware().equals("Embedded LDAP")) {
            Attribute att = objAttrs.get(getFactory().getMemberOfTag());
            if (att != null) {
                NamingEnumeration myEnum = att.getAll();
                while (myEnum.hasMoreElements()) {
                    Object fullName = myEnum.nextElement();
                    try {
                        LdapGroup group = (LdapGroup) getFactory().findLdapElement(ctx, fullName.toString());
                        if (group != null) {
                            m_groups.add(group);
                        }
                    } catch (NamingException e) {
                        IgnoredException.ignore(e);
                    } catch (Exception e) {
                        if (log.isDebugEnabled()) log.error("LDAP Error : " + e, e); else log.error("LDAP Error : " + e);
                    }
                }
            }
            // The search value is the DN or another attribute, depending on
            // getMemberAttributeValue.
            DunesQueryResult groups = getFactory().searchElements(LdapHelper.findGroupForUser(getMemberAttributeValue(objAttrs)));
            Iterator iter = groups.getElements().iterator();
            while (iter.hasNext()) {
                LdapGroup group = (LdapGroup) iter.next();
                m_groups.add(group);
            }
        } else if (getFactory().getM_ldapSoftware().equals("eDirectory")) {
            Attribute att = objAttrs.get(getFactory().getMemberOfTag());
            if (att != null) {
                NamingEnumeration myEnum = att.getAll();
                while (myEnum.hasMoreElements()) {
                    Object fullName = myEnum.nextElement();
                    try {
                        LdapGroup group = (LdapGroup) getFactory().findLdapElement(ctx, fullName.toString());
                        if (group != null) {
                            m_groups.add(group);
                        }
                    } catch (NamingException e) {
                        IgnoredException.ignore(e);
                    } catch (Exception e) {
                        if (log.isDebugEnabled()) log.error("LDAP Error : " + e, e); else log.error("LDAP Error : " + e);
                    }
                }
            }
            DunesQueryResult groups = getFactory().searchElements(LdapHelper.findGroupForUser(getMemberAttributeValue(objAttrs)));
            Iterator iter = groups.getElements().iterator();
            while (iter.hasNext()) {
                LdapGroup group = (LdapGroup) iter.next();
                m_groups.add(group);
            }
        } else if (getFactory().getM_ldapSoftware().equals("Sun One Directory")) {
            Attribute att = objAttrs.get(getFactory().getMemberOfTag());
            if (att != null) {
                NamingEnumeration myEnum = att.getAll();
                while (myEnum.hasMoreElements()) {
                    Object fullName = myEnum.nextElement();
                    try {
                        LdapGroup group = (LdapGroup) getFactory().findLdapElement(ctx, fullName.toString());
                        if (group != null) {
                            m_groups.add(group);
                        }
                    } catch (NamingException e) {
                        IgnoredException.ignore(e);
                    } catch (Exception e) {
                        if (log.isDebugEnabled()) log.error("LDAP Error : " + e, e); else log.error("LDAP Error : " + e);
                    }
                }
            }
            DunesQueryResult groups = getFactory().searchElements(LdapHelper.findGroupForUser(getMemberAttributeValue(objAttrs)));
            Iterator iter = groups.getElements().iterator();
            while (iter.hasNext()) {
                LdapGroup group = (LdapGroup) iter.next();
                m_groups.add(group);
            }
        } else throw new IllegalStateException("LDAP type not set");
    }

    /**
     * Shared by init and validate, so a validate call refreshes names and mail but leaves the
     * group list unchanged.
     */
    private void initBasicAttributes(Attributes objAttrs) throws NamingException {
        m_sn = getStringAttribute(objAttrs, "sn");
        m_givenName = getStringAttribute(objAttrs, "givenName");
        m_ldapLoginName = getStringAttribute(objAttrs, "userPrincipalName");
        m_userPrincipalName = getStringAttribute(objAttrs, "userPrincipalName");
        m_id = getStringAttribute(objAttrs, getFactory().getUserIdTag());
        if (m_id == null) m_id = getCommonName();
        m_displayName = getStringAttribute(objAttrs, getFactory().getUserNameTag());
        // Falls back to m_id, which has already fallen back to the common name, so a display name
        // is set whenever either source is.
        if (m_displayName == null) m_displayName = m_id;
        m_email = getStringAttribute(objAttrs, getFactory().getMailTag());
    }

    @Override
    public void validate(InitialLdapContext ctx, Attributes objAttrs) throws NamingException {
        initBasicAttributes(objAttrs);
    }

    /**
     * A configured tag of "dn" (any case) means groups store member DNs, so the user's own DN is
     * returned instead of reading an attribute.
     */
    private String getMemberAttributeValue(Attributes objAttrs) throws NamingException {
        if (getFactory().getMemberAttrValueTag().equalsIgnoreCase("dn")) return getDistinguishedName(); else return getStringAttribute(objAttrs, getFactory().getMemberAttrValueTag());
    }

    /**
     * Unlike initBasicAttributes, the display name comes from the fixed "displayName" key, and
     * m_id has no common-name fallback.
     */
    @Override
    public void initWithProperties(Properties prop) {
        super.initWithProperties(prop);
        m_sn = prop.getProperty("sn");
        m_givenName = prop.getProperty("givenName");
        m_ldapLoginName = prop.getProperty("userPrincipalName");
        m_id = prop.getProperty(getFactory().getUserIdTag());
        m_email = prop.getProperty(getFactory().getMailTag());
        m_displayName = prop.getProperty("displayName");
        if (m_displayName == null) m_displayName = m_id;
        m_userPrincipalName = prop.getProperty("userPrincipalName");
    }

    public void addGroup(LdapGroup grp) {
        m_groups.add(grp);
    }

    public String getDisplayName() {
        return m_displayName;
    }

    public String getLdapLoginName() {
        return m_ldapLoginName;
    }

    public String getId() {
        return m_id;
    }

    public String getUserPrincipalName() {
        return m_userPrincipalName;
    }

    /**
     * Prefixes the DN with "ldap:", e.g. "ldap:cn=a,dc=x".
     */
    public String getIdString() {
        return "ldap:" + getDistinguishedName();
    }

    @Override
    public String toString() {
        return "LDAP-USER-['" + getCommonName() + "'] - " + getDistinguishedName();
    }

    /**
     * Tries the full DN (case-insensitive) first, then strips any "DOMAIN\" prefix, so "CORP\jdoe"
     * is checked as "jdoe". Login name and principal name must match exactly; only the id ignores
     * case.
     */
    public boolean isMatchingLoginName(String username) {
        if (getDistinguishedName().equalsIgnoreCase(username)) return true;
        int index = username.indexOf('\\');
        if (index != -1) {
            username = username.substring(index + 1);
        }
        if (getLdapLoginName() != null && getLdapLoginName().equals(username)) {
            return true;
        }
        if (getId() != null && getId().equalsIgnoreCase(username)) {
            return true;
        }
        if (getUserPrincipalName() != null && getUserPrincipalName().equals(username)) {
            return true;
        }
        return false;
    }

    /**
     * Prefers the id; otherwise returns the principal name up to '@', so "jdoe@realm" gives
     * "jdoe", and a principal without '@' is returned whole.
     */
    public String getAtomicalUserName() {
        if (getId() != null) {
            return getId();
        } else if (getUserPrincipalName() != null) {
            String base = getUserPrincipalName();
            String atomic = base;
            int atIndex = base.indexOf('@');
            if (atIndex != -1) {
                atomic = base.substring(0, atIndex);
            }
            return atomic;
        } else return null;
    }

    public Collection<LdapGroup> getGroups() {
        return m_groups;
    }

    private String m_givenName;

    private String m_sn;

    public String getGivenName() {
        return m_givenName;
    }

    public String getSN() {
        return m_sn;
    }

    public String getEmailAddress() {
        return m_email;
    }

    /**
     * Keys by DN, so each group appears once even when reached through several paths.
     */
    public Collection<LdapGroup> getAllGroups() {
        Hashtable<String, LdapGroup> result = new Hashtable<String, LdapGroup>();
        findAllGroups(result);
        return result.values();
    }

    /**
     * Depth-first walk: a group whose DN is already in the map is not descended into again, which
     * ends cycles in nested groups. A null map does nothing.
     */
    void findAllGroups(Hashtable<String, LdapGroup> groups) {
        Iterator<LdapGroup> iterator;
        Collection<LdapGroup> localGroups = getGroups();
        if (groups != null) {
            iterator = localGroups.iterator();
            while (iterator.hasNext()) {
                LdapGroup ldapGroup = iterator.next();
                if (groups.get(ldapGroup.getDn()) == null) {
                    groups.put(ldapGroup.getDn(), ldapGroup);
                    ldapGroup.findAllGroups(groups);
                }
            }
        }
    }

    /**
     * Always reads the configured attribute, without the "dn" special case used by
     * getMemberAttributeValue.
     */
    public String getMemberValue(Attributes attrs) throws NamingException {
        return getStringAttribute(attrs, getFactory().getMemberAttrValueTag());
    }

    /**
     * Replaces the last SID component (the user's relative id) with the primary group id:
     * "S-1-5-21-1-2-3-1104" with "513" gives "S-1-5-21-1-2-3-513".
     */
    private LdapGroup retrieveActiveDirectoryPrimaryGroup(String primaryGroupID, String userSID) throws NamingException {
        String primaryGroupSID = userSID.substring(0, userSID.lastIndexOf("-") + 1) + primaryGroupID;
        return getFactory().findGroupByObjectSID(primaryGroupSID);
    }

    /**
	 * Converts a binary objectSid value into its textual "S-..." form.
	 */
    public static String getSIDAsString(byte[] SID) {
        // Byte 0 is the revision and byte 1 the number of sub-authorities.
        StringBuilder strSID = new StringBuilder("S-");
        strSID.append(SID[0]).append('-');
        StringBuilder tmpBuff = new StringBuilder();
        // Bytes 2 to 7 form a 48-bit big-endian authority, so it is parsed as a long.
        for (int t = 2; t <= 7; t++) {
            String hexString = String.format("%02X", (SID[t] & 0xFF));
            tmpBuff.append(hexString);
        }
        strSID.append(Long.parseLong(tmpBuff.toString(), 16));
        int count = SID[1];
        // Each sub-authority is 4 little-endian bytes from offset 8, hence the reversed byte
        // order. Example: bytes 1,2,0,0,0,0,0,5,32,0,0,0,32,2,0,0 give "S-1-5-32-544".
        for (int i = 0; i < count; i++) {
            int currSubAuthOffset = i * 4;
            tmpBuff.setLength(0);
            tmpBuff.append(String.format("%02X%02X%02X%02X", (SID[11 + currSubAuthOffset] & 0xFF), (SID[10 + currSubAuthOffset] & 0xFF), (SID[9 + currSubAuthOffset] & 0xFF), (SID[8 + currSubAuthOffset] & 0xFF)));
            strSID.append('-').append(Long.parseLong(tmpBuff.toString(), 16));
        }
        return strSID.toString();
    }
}
