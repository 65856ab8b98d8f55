package ch.dunes.rcp;

/**
 * Failure of a remote file process, identified by the protocol, the path and a code.
 */
public class RCPException extends Exception
{
    private static final long serialVersionUID = 1L;

    public RCPException(final String protocol, final String path, final int code)
    {
        super(protocol + " error " + code + " on '" + path + "'");
    }
}
