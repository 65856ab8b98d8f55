package ch.dunes.query;

/**
 * Unchecked, so methods that throw it need not declare it. Each constructor only hands its
 * arguments on to RuntimeException.
 */
public class DunesQueryFormatException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * Default Contstructor
     * 
     */
    public DunesQueryFormatException()
    {
        super();
    }

    /**
     * @param message
     *            exception message
     */
    public DunesQueryFormatException(final String message)
    {
        super(message);
    }

    /**
     * @param message
     *            exception message
     * @param cause
     *            exception cause
     */
    public DunesQueryFormatException(final String message, final Throwable cause)
    {
        super(message, cause);
    }

    /**
     * @param cause
     *            exception cause
     */
    public DunesQueryFormatException(final Throwable cause)
    {
        super(cause);
    }
}
