package com.aerospike.connect.app;

/**
 * Raised when the connector configuration cannot be used.
 */
public class ConfigException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}
}
