package ch.dunes.login.ldap;

/**
 * A user cannot be logged in: unknown user, empty password or refused credentials.
 */
public class LdapAuthenticationException extends Exception
{
	private static final long serialVersionUID = 1L;

	public LdapAuthenticationException(String message)
	{
		super(message);
	}
}
