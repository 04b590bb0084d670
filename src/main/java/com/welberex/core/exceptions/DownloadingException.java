package com.welberex.core.exceptions;

/**
 * A download was stopped before it ended.
 */
public class DownloadingException extends GameManagerException {

	private static final long serialVersionUID = 4478318716225000135L;

	public DownloadingException(String message) {
		super(message, null);
	}
}
