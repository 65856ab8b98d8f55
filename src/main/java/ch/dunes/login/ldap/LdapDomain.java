/*
 * A directory entry read as a domain. Its name is the first value of the attribute named by the
 * factory's domain-id tag, read again on both init and validate.
 */
package ch.dunes.login.ldap;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

public class LdapDomain extends LdapElement
{
	private String m_domainName;
	
	
	public LdapDomain(ILdapFactory fact)
	{
		super(fact);
	}
	
	
	@Override
	public void init(InitialLdapContext context, Attributes attributes) throws NamingException
	{
		// Null when the entry has no such attribute.
		m_domainName = getStringAttribute(attributes, getFactory().getDomainIdTag());
	}

	
	@Override
	public void validate(InitialLdapContext context, Attributes attributes) throws NamingException
	{
		init(context, attributes);
	}
	
	
	public String getName()
	{
		return m_domainName;
	}

	
	@Override
	public String toString()
	{
		return "LDAP-DOMAIN-['" + getName() + "'] - " + getDistinguishedName();
	}
}
