// Stand-in for the Aerospike Java client class com.aerospike.client.command.Buffer, kept in memory in this process.
package com.aerospike.client.command;

public final class Buffer {
    private Buffer() {
    }

    /** Reads a little-endian 32-bit int at offset. */
    public static int littleBytesToInt(byte[] buf, int offset) {
        return (buf[offset] & 0xff)
            | (buf[offset + 1] & 0xff) << 8
            | (buf[offset + 2] & 0xff) << 16
            | (buf[offset + 3] & 0xff) << 24;
    }
}
