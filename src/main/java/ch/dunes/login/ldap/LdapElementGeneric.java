/*
 * A directory entry of no specific kind whose name is the common-name attribute, read again on
 * both init and validate. After initialization with init true, getName returns the same value as
 * getCommonName.
 */
package ch.dunes.login.ldap;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

public class LdapElementGeneric extends LdapElement
{
	private String m_name;
	
	
	public LdapElementGeneric(ILdapFactory fact)
	{
		super(fact);
	}
	
	
	@Override
	public void init(InitialLdapContext context, Attributes attributes) throws NamingException
	{
		m_name = getStringAttribute(attributes, getFactory().getCnTag());
	}

	
	@Override
	public void validate(InitialLdapContext context, Attributes attributes) throws NamingException
	{
		init(context, attributes);
	}
	
	
	public String getName()
	{
		return m_name;
	}

	
	@Override
	public String toString()
	{
		return "LDAP-ELEMENT-['" + getName() + "'] - " + getDistinguishedName();
	}
}
