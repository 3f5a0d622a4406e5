/*
 * Enumerates field-type byte codes; fromByte maps 0, 1, 2, 4 and 14 to their constants and any
 * other byte, such as 3 or -1, to UNKNOWN.
 */
package com.aerospike.connect.outbound.parser

enum class FieldType(val type: Byte) {
    UNKNOWN(-1),
    NAMESPACE(0),
    SET(1),
    KEY(2),
    DIGEST_RIPE(4),
    LUT(14);

    companion object {
        fun fromByte(type: Byte): FieldType {
            return when (type) {
                0.toByte() -> NAMESPACE
                1.toByte() -> SET
                2.toByte() -> KEY
                4.toByte() -> DIGEST_RIPE
                14.toByte() -> LUT
                else -> UNKNOWN
            }
        }
    }
}
