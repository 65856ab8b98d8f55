package ch.dunes.util;

/**
 * Parent of the checked exceptions raised by the server.
 */
public class DunesServerException extends Exception {
	private static final long serialVersionUID = 1L;

	public DunesServerException() {
	}

	public DunesServerException(String s) {
		super(s);
	}

	public DunesServerException(Throwable cause) {
		super(cause);
	}

	public DunesServerException(String s, Throwable cause) {
		super(s, cause);
	}
}
