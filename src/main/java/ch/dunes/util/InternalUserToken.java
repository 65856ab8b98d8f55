package ch.dunes.util;

import java.io.Serializable;

/**
 * User token used in the suit for internal purpose only.
 */
public class InternalUserToken extends UserToken implements Serializable
{
	private final static long serialVersionUID = 1L;

	public InternalUserToken()
	{
		super("internal", "internal");
	}

	/**
	 * return true if the UserToken is an internal token.
	 *
	 * @param userToken
	 * 		user token to check
	 *
	 * @return boolean true if the token is an internal token (similar to this type of token)
	 */
	static public boolean isInternal(UserToken userToken)
	{
		// Any token whose principal and password both equal "internal" counts, not only instances
		// of this class.
		if ("internal".equals(userToken.getPrincipal()) && "internal".equals(String.valueOf(userToken.getPassword())))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
