package ch.dunes.login.ldap;

import ch.dunes.log.IgnoredException;
import ch.dunes.query.DunesQueryResult;

import java.io.Serializable;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.ldap.InitialLdapContext;

/**
 * Directory group entry holding member DNs plus links to nested subgroups and parent groups. A
 * parent or subgroup link is always recorded on both groups.
 */
public class LdapGroup extends LdapElement implements Serializable
{
	private static final long serialVersionUID = 4L;
	
	private String m_groupName;
	private Collection<String> m_members;
	private Collection<LdapGroup> m_subGroups;
	private Collection<LdapGroup> m_parentGroups;
	private String m_email;

	private String m_sid = null;

	
	
	public LdapGroup(ILdapFactory fact)
	{
		super(fact);
		m_members = new Vector<String>();
		
		m_subGroups = new Vector<LdapGroup>();
		m_parentGroups = new Vector<LdapGroup>();
	}
	
	
	/**
	 * True as soon as one value of the member attribute counts as a member. In "dn" mode any value
	 * counts without a lookup. Otherwise a value counts only if it matches a user or group entry.
	 * False when the attribute is absent or no value matches.
	 */
	public boolean validateMembersNotEmpty(String dn) throws NamingException
	{
		Attributes attributes = getFactory().getElementAttributes(dn);
		
		Attribute att = attributes.get(getFactory().getMemberTag());
		if (att != null)
		{
			NamingEnumeration myEnum = att.getAll();
			while (myEnum.hasMoreElements())
			{		
				if (getFactory().getMemberAttrValueTag().equalsIgnoreCase("dn"))
				{
					return true;
				}
				
				DunesQueryResult result = getFactory().searchElementsWithoutMembers(LdapHelper.createCustomLdapQuery(
						"(&(|(objectClass=" + getFactory().getUserObjectClass() + 
						")(objectClass=" + getFactory().getGroupObjectClass() + "))(" + getFactory().getMemberAttrValueTag() + "=" + myEnum.nextElement() + "))", -1));
				List elements = result.getElements();
				if (elements != null && elements.size() > 0)
				{
					return true;
				}
				
			}
		}
		
		return false;
	}
	
	
	
	@Override
	public synchronized void validate(InitialLdapContext context, Attributes attributes) throws NamingException
	{
		initBasicAttributes(attributes);
	}
	
	
	@Override
	public synchronized void init(InitialLdapContext context, Attributes attributes) throws NamingException
	{
		initBasicAttributes(attributes);
		
		// Only the member list is reset. Parent and subgroup links persist across calls, and the
		// doAdd methods keep one entry per equal group.
		m_members.clear();
		
		// Exact, case-sensitive match on the configured software name.
		if (getFactory().getM_ldapSoftware().equals("Active Directory"))
		{
			m_sid = extractSID(attributes);
			
			Attribute att = attributes.get(getFactory().getMemberOfTag()); // member of groups
			if (att != null)
			{
				NamingEnumeration myEnum = att.getAll();
				while (myEnum.hasMoreElements())
				{
					Object fullName = myEnum.nextElement();
					
					try
					{
						// A memberOf DN that no longer resolves is skipped, so the remaining
						// parents are still linked.
						LdapElement elm = getFactory().findLdapElement(context, fullName.toString());
						
						if (elm != null)
						{
							if (elm instanceof LdapGroup)
							{
								addParentGroup((LdapGroup)elm);
							}
						}
					}
					catch (NameNotFoundException e)
					{
						IgnoredException.ignore(e);
					}
				}
			}
			
			att = attributes.get(getFactory().getMemberTag()); // members
			if (att != null)
			{
				NamingEnumeration myEnum = att.getAll();
				while (myEnum.hasMoreElements())
				{
					// In "dn" mode each value already is the member DN, so no search is made.
					if (getFactory().getMemberAttrValueTag().equalsIgnoreCase("dn"))
					{
						Object fullName = myEnum.nextElement();
						addMemberDN(fullName.toString());
						
						if (fullName instanceof LdapGroup)
						{
							addSubgroup((LdapGroup)fullName);
						}
					}
					else
					{
						// Here the value is a plain attribute value rather than a DN. One value
						// may match several users or groups, and all of them are added.
						DunesQueryResult ret = getFactory().searchElements(LdapHelper.createCustomLdapQuery(
							"(&(|(objectClass=" + getFactory().getUserObjectClass() + 
							")(objectClass=" + getFactory().getGroupObjectClass() + "))(" + getFactory().getMemberAttrValueTag() + "=" + myEnum.nextElement() + "))",
							-1));
						
						List membersToAdd = ret.getElements();
						Iterator iter = membersToAdd.iterator();
						while (iter.hasNext())
						{
							LdapElement elm = (LdapElement)iter.next();
							addMemberDN(elm.getDn());
							if (elm instanceof LdapGroup)
							{
								addSubgroup((LdapGroup)elm);
							}
						}
					}
				}
			}
			
		}
		else
		{
			// Here we want to add the groups we are part of to the group we are initializing
			Attribute att = attributes.get(getFactory().getMemberOfTag()); // member of groups
			if (att != null)
			{
				NamingEnumeration myEnum = att.getAll();
				while (myEnum.hasMoreElements())
				{
					Object fullName = myEnum.nextElement();
					
					try
					{
						LdapElement elm = getFactory().findLdapElement(context, fullName.toString());
						
						if (elm != null)
						{
							if (elm instanceof LdapGroup)
							{
								addParentGroup((LdapGroup)elm);
							}
						}
					}
					catch (NameNotFoundException e)
					{
						IgnoredException.ignore(e);
					}
				}
			}

			// Besides memberOf, every group whose generic member attribute names this group is
			// linked as a parent. This also finds nesting that is recorded only on the parent
			// side.
			DunesQueryResult groups = getFactory().searchElements(LdapHelper.findGroupForUser(getMemberAttributeValue(attributes)));
			
			Iterator iter = groups.getElements().iterator();
			while (iter.hasNext())
			{
				LdapElement elm = (LdapElement) iter.next();
				if (elm instanceof LdapGroup)
				{
					addParentGroup((LdapGroup)elm);
				}
				
			}

			// Here we collect our members and the groups nested in us
			att = attributes.get(getFactory().getMemberTag()); // members
			if (att != null)
			{
				NamingEnumeration myEnum = att.getAll();
				while (myEnum.hasMoreElements())
				{
					if (getFactory().getMemberAttrValueTag().equalsIgnoreCase("dn"))
					{
						Object fullName = myEnum.nextElement();
						addMemberDN(fullName.toString());
						
						if (fullName instanceof LdapGroup)
						{
							addSubgroup((LdapGroup)fullName);
						}
					}
					else
					{
						DunesQueryResult ret = getFactory().searchElements(LdapHelper.createCustomLdapQuery(
								"(&(|(objectClass=" + getFactory().getUserObjectClass() + 
								")(objectClass=" + getFactory().getGroupObjectClass() + "))(" + getFactory().getMemberAttrValueTag() + "=" + myEnum.nextElement() + "))",
								-1));
						
						List membersToAdd = ret.getElements();
						Iterator iter1 = membersToAdd.iterator();
						while (iter1.hasNext())
						{
							LdapElement elm = (LdapElement)iter1.next();
							addMemberDN(elm.getDn());
							if (elm instanceof LdapGroup)
							{
								addSubgroup((LdapGroup)elm);
							}
						}
					}
				}
			}			
		}
	}
	
	
	/**
	 * Display name falls back to cn when the configured group-name attribute is missing.
	 */
	private void initBasicAttributes(Attributes attributes) throws NamingException
	{
		if (getFactory().getM_ldapSoftware().equals("Active Directory"))
		{
			m_sid = extractSID(attributes);
		}
		
		m_groupName = getStringAttribute(attributes, getFactory().getGroupNameTag());
		if (m_groupName == null)
		{
			m_groupName = getStringAttribute(attributes, getFactory().getCnTag());
		}
		m_email = getStringAttribute(attributes, getFactory().getMailTag());
	}
	
	
	/**
	 * The value other groups store in their member attribute to reference this group: its DN in
	 * "dn" mode, otherwise its own configured attribute.
	 */
	private String getMemberAttributeValue(Attributes attributes) throws NamingException
	{		
		if (getFactory().getMemberAttrValueTag().equalsIgnoreCase("dn"))
		{
			return getDistinguishedName();
		}
		
		return getStringAttribute(attributes, getFactory().getMemberAttrValueTag());
	}
	
	
	/**
	 * Null when objectSid is missing or cannot be converted. A conversion failure is logged at
	 * debug level only.
	 */
	private String extractSID(Attributes attributes) throws NamingException
	{
		Attribute att = attributes.get("objectSid");
		if (att != null && att.get() != null)
		{
			try
			{
				// A non-byte value, or an array too short for its count, throws here and ends in
				// the catch below.
				byte[] bytearray = (byte[]) att.get();

				String val = binarySidToStringSid(bytearray);
				
				return val;
			}
			catch (Exception ex)
			{
				log.debug("Unable to get SID for group : '" + getDn() + "' in Active Directory.", ex);
			}
		}
		
		return null;
	}
	
	
	/**
	 * Layout: byte 0 revision, byte 1 sub-authority count, bytes 2-7 big-endian authority, then
	 * 4-byte little-endian sub-authorities. Example: 01 02 00 00 00 00 00 05 15 00 00 00 20 02 00
	 * 00 gives "S-1-5-21-544". The authority is printed in decimal when bytes 2 and 3 are zero,
	 * otherwise as hex.
	 */
	public static final String binarySidToStringSidNew(byte[] byteSID)
	{
		short nbSubAuthority = 0;
		StringBuffer stringSID = new StringBuffer();
		stringSID.append("S-");
		try
		{
			//add revision level
			stringSID.append(byteSID[0]);

			//get number of sub authorities
			nbSubAuthority = byteSID[1];

			//reconstruct big-endian unsigned long value from 6 bytes
			if(byteSID[2] == (byte)0x0 && byteSID[3] == (byte)0x0)
			{
				long iVal = (((byteSID[4] & 0xFFL)<<24) | ((byteSID[5] & 0xFFL)<<16) | ((byteSID[6] & 0xFFL)<<8) | ((byteSID[7] & 0xFFL)<<0)); 
				stringSID.append('-');
				stringSID.append(iVal);
			}
			else
			{
				String strAuth = String.format("0x%02x%02x%02x%02x%02x%02x", byteSID[2], byteSID[3], byteSID[4], byteSID[5], byteSID[6], byteSID[7]);
				stringSID.append('-');
				stringSID.append(strAuth);
			}

			//iterate all the sub authorities
			for(int i = 0; i < nbSubAuthority; i++)
			{
				int indexAuth = (8 + (i * 4));
				long iSubAuth = (0);
				// Bytes past the end of the array count as zero, so a truncated array still yields
				// one value per declared sub-authority.
				if(indexAuth < byteSID.length)
					iSubAuth |= ((byteSID[indexAuth + 0] & 0xFFL) << 0);
				if(indexAuth + 1 < byteSID.length)
					iSubAuth |= ((byteSID[indexAuth + 1] & 0xFFL) << 8);
				if(indexAuth + 2 < byteSID.length)
					iSubAuth |= ((byteSID[indexAuth + 2] & 0xFFL) << 16);
				if(indexAuth + 3 < byteSID.length)
					iSubAuth |= ((byteSID[indexAuth + 3] & 0xFFL) << 24);
				stringSID.append('-');
				stringSID.append(iSubAuth);
			}//end for

		}
		catch(Exception ex)
		{
			// On failure the partly built string is returned, not null.
			log.warn("binarySidToStringSid(byte[] SID) -> " + ex.getMessage(), ex);
		}
		return stringSID.toString();
	}
	
	
	public static final String binarySidToStringSid(byte[] SID) 
	{
		String strSID = "";

		// strSID = "S-" + version - authority - subAuthority1 + ...

		strSID = "S";

		// add SID revision level
		long version = SID[0];
		strSID = strSID + "-" + Long.toString(version);

		// SID authority value (big endian)
		long authority = SID[4];
		for (int i = 0; i < 4; i++) 
		{
			authority <<= 8;
			authority += SID[4 + i] & 0xFF;
		}
		strSID = strSID + "-" + Long.toString(authority);

		// count of subauthorities
		long count = SID[2];
		count <<= 8;
		count = count + (SID[1] & 0xFF);

		// iterate all the subauthoritities
		long rid = 0;
		for (int j = 0; j < count; j++) 
		{
			// 4 bytes each, little endian
			rid = SID[11 + (j * 4)] & 0xFF; // this byte is the most
			// significant
			// byte in group
			// of 4 bytes.
			for (int k = 1; k < 4; k++) 
			{
				rid <<= 8;
				rid += SID[11 - k + (j * 4)] & 0xFF;
			}
			strSID = strSID + "-" + Long.toString(rid);
		}
		return strSID;
	}
	
		
	@Override
	public void initWithProperties(Properties prop)
	{
		super.initWithProperties(prop);
		// Unlike attribute init, there is no cn fallback here.
		m_groupName = prop.getProperty(getFactory().getGroupNameTag());
	}
	
	
	/**
	 * Duplicates are detected by exact string equality, so DNs that differ only in case or spacing
	 * are both kept.
	 */
	public synchronized void addMemberDN(String dn)
	{
		if (!m_members.contains(dn))
			m_members.add(dn);
	}

	@Override
	public String toString()
	{
		return "LDAP-GROUP-['" + getCommonName() + "'] - " + getDistinguishedName();
	}

	public String getDisplayName()
	{
		return m_groupName;
	}
	

	/**
	 * Returns the internal collection itself, so changes made by the caller alter this group.
	 */
	public synchronized Collection<LdapGroup> getSubGroups()
	{
		return m_subGroups;
	}
	
	
	public synchronized Collection<LdapGroup> getParentGroups()
	{
		return m_parentGroups;
	}
	
	
	/**
	 * Calls the doAdd methods on both sides. Calling addSubgroup here would call back into
	 * addParentGroup without end.
	 */
	protected void addParentGroup(LdapGroup grp)
	{
		doAddParentGroup(grp);
		grp.doAddSubgroup(this);
	}
	
	
	protected synchronized void doAddParentGroup(LdapGroup grp)
	{
		// groups are uniquely defined by DN .. the later entry replaces the older
		// (this may happen in nested group memberships where groups are processed twice)
		m_parentGroups.remove(grp);
		m_parentGroups.add(grp);
	}
	
	
	public void addSubgroup(LdapGroup grp)
	{
		doAddSubgroup(grp);
		grp.doAddParentGroup(this);
	}
	
	
	protected synchronized void doAddSubgroup(LdapGroup grp)
	{
		// groups are uniquely defined by DN .. the later entry replaces the older
		// (this may happen in nested group memberships where groups are processed twice)
		m_subGroups.remove(grp);
		m_subGroups.add(grp);
	}
	
	
	/**
	 * The user is a subitem of our groups, we check if the user is part of the (hierarchical) list of parents groups so that 
	 * we can determine if for the user we are a superitem
	 */
	@Override
	protected boolean subclassIsMemberOf(LdapElement e, Set<LdapElement> alreadyProcessedElements)
	{
		// iterate through all the parents we have
		for (LdapElement parentGroup : getParentGroups())
		{
			if (parentGroup.internalIsMemberOf(e, alreadyProcessedElements))
			{
				return true;
			}
		}
		
		return false;
	}

	
	public String getEmailAddress()
	{
		return m_email;
	}
	
	
	public synchronized void addUser(LdapUser user)
	{
		String dn = user.getDistinguishedName();
		if (!m_members.contains(dn))
			m_members.add(dn);
	}
	
	
	public synchronized Collection<String> getMembers()
	{
		return m_members;
	}


	/**
	 * Members that do not resolve, or resolve to groups, are left out. A lookup failure on one
	 * member is logged, and the rest are still processed.
	 */
	public synchronized Collection<LdapUser> getUsers()
	{
		if (m_members == null)
			return null;
		
		Collection<LdapUser> users = new Vector<LdapUser>();
		
		Iterator iter = m_members.iterator();
		while (iter.hasNext())
		{
			try
			{
				// look up each member and keep the users
				LdapElement elm = getFactory().findElement(iter.next().toString());
				if (elm != null)
				{
					if (elm instanceof LdapUser)
					{
						users.add((LdapUser)elm);
					}
				}
					
			}
			catch (NamingException e)
			{
				log.warn("Unable to fetch all elements from LDAP : " + e.getMessage() + "[" + e.getClass().getName() + "]");
				log.debug("Exception", e);
			}
		}
		
		return users;
	}


	public String getSID()
	{
		return m_sid;
	}
	
	
	
	/**
	 * This method iterates through all the parent groups of this group and collects them recursively into the given table.
	 * As the group structure in LDAP directories can build cycles we skip groups that are already in the table.
	 */
	void findAllGroups(Hashtable<String, LdapGroup> groups)
	{
		// invoke method on each of our parent groups to collect our groups
		Collection<LdapGroup> localGroups = getParentGroups();
		if (groups != null)
		{
			// for all our parent groups .. check if we already visited them
			for (LdapGroup ldapGroup : localGroups)
			{
				if (groups.get(ldapGroup.getDn()) == null)
				{
					// if not, add it to the Collection of group and invoke method
					groups.put(ldapGroup.getDn(), ldapGroup);
					ldapGroup.findAllGroups(groups);
				}
			}
		}
	}
}
