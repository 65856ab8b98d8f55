/*
 * Declares the operations on a live LDAP directory: connecting, logging users in, looking up and
 * searching entries, and reading and writing their attributes. It also declares the attribute and
 * object-class names used to map entries, each with a Custom counterpart. LdapElement and its
 * subclasses read attributes through names such as getCnTag and getDomainIdTag, so those names
 * decide which directory attributes fill their fields.
 */
package ch.dunes.login.ldap;

import ch.dunes.query.DunesQuery;
import ch.dunes.query.DunesQueryResult;

import java.net.URI;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * A client of a live LDAP directory.
 */
public interface ILdapFactory
{
    String getFormattedNamesapce(String basePattern);

    ILdapFactory connect() throws NamingException, LdapAuthenticationException;

    void disconnect();

    LdapUser loginUser(String user, char[] password) throws NamingException, LdapAuthenticationException;

    Attributes getElementAttributes(String name) throws NamingException;

    void reloadElement(LdapElement element) throws NamingException;

    DunesQueryResult searchElements(DunesQuery query) throws NamingException;

    DunesQueryResult searchElementsWithoutMembers(DunesQuery query) throws NamingException;

    LdapDomain getRootDomain() throws NamingException;

    /**
     * Unlike findElement, this takes the context to use as an argument.
     */
    LdapElement findLdapElement(InitialLdapContext context, String fullName) throws NamingException;

    LdapElement findElement(String fullName) throws NamingException;

    LdapUser findUser(String fullName) throws NamingException;

    LdapGroup findGroup(String fullName) throws NamingException;

    LdapGroup findGroupByObjectSID(String objectSid) throws NamingException;

    void invalidate() throws NamingException;

    URI[] getLdapUri();

    /**
     * Works through the context passed in, like findLdapElement.
     */
    Object getAttribute(LdapElement element, String key, InitialLdapContext context) throws NamingException;

    void setAttribute(LdapElement element, String key, Object value, InitialLdapContext context) throws NamingException;

    ILdapFactory connect(Properties props);

    boolean hasUsers();

    int getRequestTimeout();

    void setRequestTimeout(int requestTimeout);

    String getUserObjectClass();

    String getGroupObjectClass();

    String getMemberTag();

    String getMemberOfTag();

    String getMemberAttrValueTag();

    String getDomainObjectClass();

    String getComputerObjectClass();

    String getOuObjectClass();

    String getContainerObjectClass();

    /**
     * LdapDomain reads its name from the attribute named here.
     */
    String getDomainIdTag();

    String getGroupNameTag();

    String getUserNameTag();

    String getMailTag();

    String getUserIdTag();

    /**
     * initElement, validateElement and initWithProperties read the common name under this name,
     * and LdapElementGeneric also reads its name under it.
     */
    String getCnTag();

    String getDescriptionTag();

    String getPartId();

    String getCustomUserObjectClass();

    String getCustomGroupObjectClass();

    String getCustomMemberTag();

    String getCustomMemberOfTag();

    String getCustomMemberAttrValueTag();

    String getCustomDomainObjectClass();

    String getCustomComputerObjectClass();

    String getCustomOuObjectClass();

    String getCustomContainerObjectClass();

    String getCustomDomainIdTag();

    String getCustomGroupNameTag();

    String getCustomUserNameTag();

    String getCustomMailTag();

    String getCustomUserIdTag();

    String getCustomCnTag();

    String getCustomDescriptionTag();

    String getCustomIdPart();

    String[] getCustomLdapUsedAttributes();

    String getM_ldapSoftware();
}
