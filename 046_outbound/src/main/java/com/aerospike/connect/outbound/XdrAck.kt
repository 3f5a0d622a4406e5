/*
 * Wraps the single byte sent back over the wire as an XDR acknowledgement; data class equality
 * compares only that byte.
 */
package com.aerospike.connect.outbound

data class XdrAck(val onWireValue: UByte) {

    companion object {
        val SUCCESS = XdrAck(0u)
        val PERMANENT_ERROR = XdrAck(1u)
        val BAD_REQUEST = XdrAck(11u)
        val TEMPORARY_ERROR = XdrAck(11u)

        /**
         * Returns the matching named constant, or a new instance for any other byte.
         */
        fun fromOnWireValue(value: UByte): XdrAck {
            return when (value) {
                PERMANENT_ERROR.onWireValue -> PERMANENT_ERROR
                TEMPORARY_ERROR.onWireValue -> TEMPORARY_ERROR
                BAD_REQUEST.onWireValue -> BAD_REQUEST
                SUCCESS.onWireValue -> SUCCESS
                else -> XdrAck(value)
            }
        }
    }
}
