package com.aerospike.connect.feature;

/**
 * All exceptions in loading and verifying a feature key are wrapped in a FeatureKeyException.
 */
public class FeatureKeyException extends Exception {
	private static final long serialVersionUID = -551781771953241738L;

	public FeatureKeyException(String format, Object... args) {
		// The message is built with String.format, so a literal '%' in format must be written as
		// '%%'.
		super(String.format(format, args));
	}

	public FeatureKeyException(Throwable cause, String format, Object... args) {
		super(String.format(format, args), cause);
	}
}
