package com.aerospike.connect.io

import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Reads an integer of up to 8 bytes from a byte array and widens it to a
 * Short, Int or Long (16, 32 or 64 bits), depending on the given length.
 */
fun readInteger(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size, byteOrder: ByteOrder = ByteOrder.LITTLE_ENDIAN): Any {
    // Rounds length up to 2, 4 or 8 bytes; e.g. 3 bytes yields an Int.
    val realLength = when (length) {
        in 1..2 -> 2
        in 3..4 -> 4
        in 5..8 -> 8
        else -> throw IllegalArgumentException("integer has to be <= 8 bytes, is $length")
    }

    val realBytes = ByteArray(realLength)

    if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
        for (i in 0 until length) {
            realBytes[i] = bytes[offset + i]
        }
    } else if (byteOrder == ByteOrder.BIG_ENDIAN) {
        // Right-aligns big-endian input: 3 bytes land at indices 1..3. Padding stays zero, so
        // values are not sign-extended.
        val targetOffset = realLength - length
        for (i in 0 until length) {
            realBytes[targetOffset + i] = bytes[offset + i]
        }
    }

    val buf = ByteBuffer.wrap(realBytes)
    buf.order(byteOrder)
    return when (realLength) {
        2 -> buf.short
        4 -> buf.int
        8 -> buf.long
        else -> AssertionError("length should be one of 2, 4, 8")
    }
}
