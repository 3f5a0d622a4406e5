/*
 * A ParseException for input that is too short; for example, (8, 5) gives "Expected to read 8
 * bytes of data, received 5 bytes".
 */
package com.aerospike.connect.parser;

public class InsufficientBufferException extends ParseException {
    private static final long serialVersionUID = -1523695093486723420L;

    public InsufficientBufferException() {
        super();
    }

    public InsufficientBufferException(int bytesExpected, int bytesReceived) {
        super("Expected to read " + bytesExpected + " bytes of data, received " + bytesReceived + " bytes");
    }
}
