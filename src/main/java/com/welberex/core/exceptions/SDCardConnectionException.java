package com.welberex.core.exceptions;

/**
 * The external storage could not be written.
 */
public class SDCardConnectionException extends GameManagerException {

	private static final long serialVersionUID = -6622384372164151307L;

	public SDCardConnectionException() {
		super();
	}
}
