/*
 * Signals a message whose version, type, header size, status or field size the parser rejects.
 */
package com.aerospike.connect.parser;

public class UnsupportedMessageFormatException extends ParseException {
	private static final long serialVersionUID = -7919978810836440468L;

	public UnsupportedMessageFormatException(String message) {
		super(message);
	}

}
