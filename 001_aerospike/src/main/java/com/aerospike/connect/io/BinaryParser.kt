/*
 * Reads an integer of 1 to 8 bytes in either byte order, zero-padding it to 2, 4 or 8 bytes and
 * returning a Short, Int or Long.
 */
package com.aerospike.connect.io

import java.nio.ByteBuffer
import java.nio.ByteOrder

fun readInteger(
    bytes: ByteArray,
    offset: Int = 0,
    length: Int = bytes.size,
    byteOrder: ByteOrder = ByteOrder.LITTLE_ENDIAN
): Any {

    // Rounds the length up to a supported width, so 3 bytes are read as a 4-byte Int.
    val intLength = when (length) {
        in 1..2 -> 2
        in 3..4 -> 4
        in 5..8 -> 8
        else -> throw IllegalArgumentException("integer has to be <= 8 bytes, is $length")
    }

    val integer = ByteArray(intLength)
    if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
        for (i in 0 until length) {
            integer[i] = bytes[offset+i]
        }
    } else if (byteOrder == ByteOrder.BIG_ENDIAN) {
        // Big-endian bytes are right-aligned, so 3 bytes in a 4-byte buffer land at indices 1 to 3
        // and the high byte stays zero.
        val targetOffset = intLength - length
        for (i in 0 until length) {
            integer[targetOffset + i] = bytes[offset + i]
        }
    }
    val buf = ByteBuffer.wrap(integer)
    buf.order(byteOrder)
    return when (intLength) {
        2 -> buf.short
        4 -> buf.int
        8 -> buf.long
        else -> AssertionError("length should be one of 2, 4, 8")
    }
}
