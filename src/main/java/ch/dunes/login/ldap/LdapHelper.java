/*
 * Converts LDAP URIs into search bases and builds DunesQuery objects that wrap LDAP filter
 * expressions. getConnectionInformationForElementUri splits an element URI into a connection URI,
 * which keeps only the OU and DC parts of the path, and the element's full DN. The namespace
 * methods take the URI path as the base and substitute it into patterns read from system
 * properties. The query builders add a trailing wildcard so that the text given works as a prefix,
 * and escapeLDAPSearchFilter escapes the characters that have special meaning in a filter.
 */
package ch.dunes.login.ldap;

import ch.dunes.log.IgnoredException;
import ch.dunes.query.DunesQuery;
import ch.dunes.query.QueryExpressionLdap;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

public class LdapHelper
{
	public static class LdapElementInfo
	{
		public URI ldapUri;
		public String distinguishedName;
	}
	
	
	public static LdapElementInfo getConnectionInformationForElementUri(URI uri)
	{
		// The leading slash of the path is dropped, so "/cn=Ann,ou=Staff,dc=ex,dc=com" gives the
		// DN "cn=Ann,ou=Staff,dc=ex,dc=com".
		String fullName = uri.getPath().substring(1);
		StringBuffer buffer = new StringBuffer();
      	
		List<Rdn> rdns;
		try
		{
			rdns = new LdapName(fullName).getRdns();
		}
		catch (InvalidNameException e)
		{
			throw new IllegalArgumentException(e);
		}
      	// LdapName keeps RDNs rightmost first, so walking from the last index back to zero
      	// restores the written order; keeping only OU and DC turns the example into
      	// "ou=Staff,dc=ex,dc=com".
      	for (int i = rdns.size() - 1; i >= 0; i--)
      	{
      		String type = rdns.get(i).getType();
      		// The value is escaped again so that commas or plus signs inside it do not split the
      		// rebuilt name.
      		String value = Rdn.escapeValue(rdns.get(i).getValue());
      		
      		if (type.equalsIgnoreCase("OU") || type.equalsIgnoreCase("DC"))
      		{
      			if (buffer.length() > 0)
      				buffer.append(",");
      			
      			buffer.append(type + "=" + value);
      		}
      	}			
      
      URI newUri = null;
		try
		{
			// Scheme, user info, host and port are kept, while query and fragment are dropped; if
			// construction fails, newUri stays null.
			newUri = new URI(uri.getScheme(), uri.getUserInfo(), uri.getHost(), uri.getPort(), "/" + buffer.toString(), null, null);
		}
		catch (URISyntaxException e)
		{
			// should not happen (new URI has been created ..)
			IgnoredException.ignore(e);
		}
		
		LdapElementInfo info = new LdapElementInfo();
		info.ldapUri = newUri;
		info.distinguishedName = fullName;
		
		return info;
	}
	
	
	private static String getBaseNamespace(String ldapUri) throws URISyntaxException
	{
		URI uri = new URI(ldapUri);
		
		return uri.getPath().substring(1);
	}
	

	public static String getUsersSearchNamespace(String ldapUri) throws URISyntaxException
	{
		// In the pattern, %base stands for the URI's base; for example "ou=People,%base" becomes
		// "ou=People,dc=ex,dc=com", and with no property set the base is returned unchanged.
		String basePattern = System.getProperty("ch.dunes.ldap.user-search");
		if (basePattern == null)
			basePattern = "%base";
		
		String fullName = basePattern.replace("%base", getBaseNamespace(ldapUri));
		
		return fullName; 
	}

	
	public static String getGroupsSearchNamespace(String ldapUri) throws URISyntaxException
	{
		String basePattern = System.getProperty("ch.dunes.ldap.group-search");
		if (basePattern == null)
			basePattern = "%base";
		
		String fullName = basePattern.replace("%base", getBaseNamespace(ldapUri));
		
		return fullName; 
	}

	
	public static String getFormattedNamesapce(String ldapUri, String basePattern) throws URISyntaxException
	{
		String fullName = basePattern;
		fullName = fullName.replace("%base", getBaseNamespace(ldapUri));
		fullName = fullName.replace("%usearch", getUsersSearchNamespace(ldapUri));
		fullName = fullName.replace("%gsearch", getGroupsSearchNamespace(ldapUri));
		
		return fullName; 
	}
	
	
	public static DunesQuery createLdapGroupQuery(String queryString, long fetchLimit)
	{
		// Null or empty input matches everything, and otherwise "adm" becomes "adm*"; the text
		// itself is not escaped here.
		if (queryString == null || queryString.length() == 0)
		{
			queryString = "*";
		}
		else
		{		
			queryString = queryString + "*";
		}
		
		return new DunesQuery(new QueryExpressionLdap(QueryExpressionLdap.GROUP, queryString), fetchLimit);
	}
	
	
	public static DunesQuery createLdapUserQuery(String queryString, long fetchLimit)
	{
		if (queryString == null || queryString.length() == 0)
		{
			queryString = "*";
		}
		else
		{		
			queryString = queryString + "*";
		}
		
		return new DunesQuery(new QueryExpressionLdap(QueryExpressionLdap.USERWITHOUTCOMPUTER, queryString), fetchLimit);
	}

	
	public static DunesQuery createContainerElementQuery(String queryString, long fetchLimit)
	{
		if (queryString == null || queryString.length() == 0)
		{
			queryString = "*";
		}
		else
		{		
			queryString = queryString + "*";
		}
		
		return new DunesQuery(new QueryExpressionLdap(QueryExpressionLdap.CONTAINER, queryString), fetchLimit);
	}

	
	public static DunesQuery createLdapElementQuery(String className, String queryString, long fetchLimit)
	{
		if (queryString == null || queryString.length() == 0)
		{
			queryString = "*";
		}
		else
		{		
			queryString = queryString + "*";
		}
		
		// The wildcard value is matched against the name attribute of entries of the given object
		// class.
		String qString = "(&(objectClass=" + className + ")(name=" + queryString + "))";
		
		return new DunesQuery(new QueryExpressionLdap(qString), fetchLimit);
	}
	
	
	public static DunesQuery findGroupForUser(String user)
	{
		// The user value is put into an equality filter on the generic member attribute exactly as
		// given.
		String fullQuery = LdapFactory.GENERIC_MEMBER_TAG + "=" + user;
		
		return new DunesQuery(new QueryExpressionLdap(fullQuery));
	}
	
	
	public static DunesQuery createCustomLdapQuery(String queryString, long fetchLimit)
	{
		return new DunesQuery(new QueryExpressionLdap(queryString), fetchLimit);
	}
	
	
	/**
	 * Escape of characters according to RFC 2254
	 */
	public static final String escapeLDAPSearchFilter(String filter) 
	{
		// Each special character becomes a backslash and its two-digit hex code, so "a*(b)"
		// becomes "a\2a\28b\29".
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < filter.length(); i++) 
		{
			char curChar = filter.charAt(i);
			switch (curChar) 
			{
				case '\\':
					sb.append("\\5c");
					break;
				case '*':
					sb.append("\\2a");
					break;
				case '(':
					sb.append("\\28");
					break;
				case ')':
					sb.append("\\29");
					break;
					
				case '\0':
					sb.append("\\00");
					break;
				default:
					sb.append(curChar);
			}
		}
		return sb.toString();
	}
}
