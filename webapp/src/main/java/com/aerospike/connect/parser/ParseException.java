package com.aerospike.connect.parser;

/**
 * Raised when a change notification message cannot be parsed.
 */
public class ParseException extends Exception {
	private static final long serialVersionUID = 1L;

	public ParseException() {
		super();
	}

	public ParseException(String message) {
		super(message);
	}

	public ParseException(Throwable cause) {
		super(cause);
	}

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
