package com.welberex.core.exceptions;

/**
 * The server could not be reached or did not answer.
 */
public class ServerConnectionException extends GameManagerException {

	private static final long serialVersionUID = 2806373612720432914L;

	public ServerConnectionException(Throwable cause) {
		super(cause);
	}
}
