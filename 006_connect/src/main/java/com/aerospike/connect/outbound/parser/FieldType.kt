/*
 * Maps field type codes to named constants. fromByte sends any unlisted code, such as 3, to
 * UNKNOWN, whose own code -1 becomes byte 0xFF.
 */
package com.aerospike.connect.outbound.parser

enum class FieldType(type: Int) {
    UNKNOWN(-1),
    NAMESPACE(0),
    SET(1),
    KEY(2),
    DIGEST_RIPE(4),
    LUT(14);

    val type: Byte = type.toByte()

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
