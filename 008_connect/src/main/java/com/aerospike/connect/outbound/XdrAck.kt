/*
 * Maps the numeric acknowledgement codes sent on the wire to enum values and back. A code outside
 * 0, 1 and 11 throws IllegalArgumentException.
 */
package com.aerospike.connect.outbound

enum class XdrAck(val onWireValue: Int) {
    PERMANENT_ERROR(1),
    TEMPORARY_ERROR(11),
    SUCCESS(0),
    ;

    companion object {
        fun fromOnWireValue(value: Int): XdrAck {
            // An input of 11 matches TEMPORARY_ERROR; 5 throws.
            return when (value) {
                PERMANENT_ERROR.onWireValue -> PERMANENT_ERROR
                TEMPORARY_ERROR.onWireValue -> TEMPORARY_ERROR
                SUCCESS.onWireValue -> SUCCESS
                else -> throw IllegalArgumentException("unknown on wire value: $value")
            }
        }
    }
}
