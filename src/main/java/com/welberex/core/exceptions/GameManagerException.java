package com.welberex.core.exceptions;

/**
 * Base of the app's checked failures: connection, parsing and downloading.
 */
public class GameManagerException extends Exception {

	private static final long serialVersionUID = -5113453164926376125L;

	public GameManagerException() {
		super();
	}

	public GameManagerException(Throwable cause) {
		super(cause);
	}

	protected GameManagerException(String message, Throwable cause) {
		super(message, cause);
	}
}
