/*
 * Maps a map order to its byte code and back.
 */
package com.aerospike.connect.data

enum class MapOrder(v: Int) {
    UNKNOWN(-1),
    UNORDERED(0),
    KEY(1),
    KEY_VALUE(3);

    private val byteValue = v.toByte()
    fun asByte() = byteValue

    companion object {
        /**
         * Byte 2, like any byte not listed, yields UNKNOWN.
         */
        fun fromByte(order: Byte): MapOrder {
            return when (order) {
                UNORDERED.asByte() -> UNORDERED
                KEY.asByte() -> KEY
                KEY_VALUE.asByte() -> KEY_VALUE
                else -> UNKNOWN
            }
        }
    }
}
