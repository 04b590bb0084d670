package com.welberex.core.exceptions;

/**
 * A server answer could not be parsed.
 */
public class XmlParserException extends GameManagerException {

	private static final long serialVersionUID = -1390466920961372253L;

	public XmlParserException(String message, Throwable cause) {
		super(message, cause);
	}

	public XmlParserException(Throwable cause) {
		super(cause);
	}
}
