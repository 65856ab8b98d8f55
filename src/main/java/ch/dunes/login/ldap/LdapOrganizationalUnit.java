/*
 * Holds an organizational unit entry: init takes its name from the "ou" attribute, validate simply
 * repeats init, and isMemberOfGroup reports no group membership.
 */
package ch.dunes.login.ldap;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

public class LdapOrganizationalUnit extends LdapElement
{
	private String m_ouName;
	
	
	public LdapOrganizationalUnit(ILdapFactory fact)
	{
		super(fact);
	}
	
	
	@Override
	public void init(InitialLdapContext context, Attributes attributes) throws NamingException
	{
		m_ouName = getStringAttribute(attributes, "ou");
	}

	
	@Override
	public void validate(InitialLdapContext context, Attributes attributes) throws NamingException
	{
		init(context, attributes); // there is little to do on this
	}
	
	
	public String getName()
	{
		return m_ouName;
	}

	
	@Override
	public boolean isMemberOfGroup(LdapGroup grp)
	{
		// Returns false whatever group is passed in.
		return false;
	}

	
	@Override
	public String toString()
	{
		return "LDAP-OU-['" + getName() + "'] - " + getDistinguishedName();
	}
}
