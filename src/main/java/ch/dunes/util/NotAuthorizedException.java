package ch.dunes.util;

/**
 * Information that a not authorized exception ocurred
 */
public class NotAuthorizedException extends DunesServerException
{
	/**
	 * Fixed serial version keeps serialized instances compatible between builds.
	 */
	private final static long serialVersionUID = 1L;

	public NotAuthorizedException()
	{
		super();
	}

	public NotAuthorizedException(String s)
	{
		super(s);
	}

	public NotAuthorizedException(Exception e)
	{
		super(e);
	}
}
