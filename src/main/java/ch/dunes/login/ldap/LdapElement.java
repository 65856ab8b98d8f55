/*
 * Base of the directory entries. initElement and validateElement both record the distinguished
 * name and common name, then, when init is true, pass the attributes to the subclass's init or
 * validate. Equality and hashing use the distinguished name parsed as an LdapName, so names of one
 * entry that differ only in case or escaping count as the same element. isMemberOfGroup walks
 * memberships through subclassIsMemberOf, carrying a set of elements already visited.
 */
package ch.dunes.login.ldap;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An entry of the LDAP directory, identified by its distinguished name.
 */
public abstract class LdapElement implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected static final Logger log = LoggerFactory.getLogger(LdapElement.class);

	/**
	 * Transient, so it is not serialized and reads as null on a deserialized copy.
	 */
	private transient ILdapFactory m_factory;

	private String m_distinguishedName;

	private String m_commonName;
	
	
	public LdapElement(ILdapFactory factory)
	{
		m_factory = factory;
	}
	
	
	public ILdapFactory getFactory()
	{
		return m_factory;
	}
	
	
	public void initElement(InitialLdapContext context, Attributes attributes, Name name, boolean init) throws NamingException
	{
		m_distinguishedName = name.toString();
		// Null when the entry lacks the attribute named by the factory's cn tag.
		m_commonName = getStringAttribute(attributes, getFactory().getCnTag());
		if (init)
		{
			init(context, attributes);
		}
	}
	
	
	public void validateElement(InitialLdapContext context, Attributes attributes, Name name, boolean init) throws NamingException
	{
		m_distinguishedName = name.toString();
		m_commonName = getStringAttribute(attributes, getFactory().getCnTag());
		if (init)
		{
			validate(context, attributes);
		}
	}
	
	
	public abstract void init(InitialLdapContext context, Attributes attributes) throws NamingException;
	
	
	public abstract void validate(InitialLdapContext context, Attributes attributes) throws NamingException;
	
	
	public void initWithProperties(Properties prop)
	{
		// The distinguished name is always read under the fixed key "dn"; no subclass init runs on
		// this path.
		m_distinguishedName = prop.getProperty("dn");
		m_commonName = prop.getProperty(getFactory().getCnTag());
	}
	
	
	public String getDistinguishedName()
	{
		return m_distinguishedName;
	}
	
	
	public String getDn()
	{
		return m_distinguishedName;
	}
	
	
	public String getCommonName()
	{
		return m_commonName;
	}
	
	
	/**
	 * @return the first value of the attribute as a String, or null when the entry has no such attribute
	 */
	protected String getStringAttribute(Attributes attributes, String tag) throws NamingException
	{
		Attribute att = attributes.get(tag);
		if (att == null || att.size() == 0)
		{
			return null;
		}
		// Only the first value is used; any further values of a multi-valued attribute are
		// ignored.
		return String.valueOf(att.get());
	}
	
	
	/**
	 * @return true when this element is a member of the group, directly or through nested groups
	 */
	public boolean isMemberOfGroup(LdapGroup group)
	{
		// A fresh set per call keeps visits from one check out of the next.
		return internalIsMemberOf(group, new HashSet<LdapElement>());
	}
	
	
	/**
	 * Directory groups can form cycles: an element already processed is not walked again.
	 */
	protected boolean internalIsMemberOf(LdapElement e, Set<LdapElement> alreadyProcessedElements)
	{
		// Equality is tested before the visited set, so an element compared with itself is a
		// member.
		if (equals(e))
		{
			return true;
		}
		// Set.add returns false on a repeat visit, which ends a cycle; for groups A to B to A, A
		// and B are added, then adding A again fails and this branch returns false.
		if (!alreadyProcessedElements.add(this))
		{
			return false;
		}
		return subclassIsMemberOf(e, alreadyProcessedElements);
	}
	
	
	protected boolean subclassIsMemberOf(LdapElement e, Set<LdapElement> alreadyProcessedElements)
	{
		// Elements that keep this default are members only of what they equal.
		return false;
	}
	
	
	private LdapName getLdapName()
	{
		try
		{
			// The name is parsed on every call; a null or unparsable distinguished name yields
			// null.
			return m_distinguishedName == null ? null : new LdapName(m_distinguishedName);
		}
		catch (InvalidNameException e)
		{
			return null;
		}
	}
	
	
	/**
	 * Elements are equal when their distinguished names are, case ignored.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (!(obj instanceof LdapElement))
		{
			return false;
		}
		LdapName name = getLdapName();
		// An element whose name is null or unparsable equals only itself, through the identity
		// check above.
		return name != null && name.equals(((LdapElement) obj).getLdapName());
	}
	
	
	@Override
	public int hashCode()
	{
		LdapName name = getLdapName();
		// Uses the same parsed name as equals, so equal elements hash alike; an unparsable name
		// hashes to 0.
		return name == null ? 0 : name.hashCode();
	}
}
