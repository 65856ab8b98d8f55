/*
 * Exception type raised for server mode checks; it adds no state of its own, and each constructor
 * passes its message and cause on to DunesServerException.
 */
package ch.dunes.util;

/**
 * Exception raised by the server mode checker.
 */
public class ServerModeCheckerException extends DunesServerException {
	private static final long serialVersionUID = 1L;

	public ServerModeCheckerException() {
	}

	public ServerModeCheckerException(String s) {
		super(s);
	}

	public ServerModeCheckerException(String string, Throwable cause) {
		super(string, cause);
	}

	public ServerModeCheckerException(Throwable cause) {
		super(cause);
	}
}
