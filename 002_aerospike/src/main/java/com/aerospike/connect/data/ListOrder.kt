/*
 * Maps a list order to its byte code and back.
 */
package com.aerospike.connect.data

enum class ListOrder(v: Int) {
    UNKNOWN(-1),
    UNORDERED(0),
    ORDERED(1);

    private val byteValue = v.toByte()
    fun asByte() = byteValue

    companion object {
        /**
         * Any byte other than 0 or 1, including -1, yields UNKNOWN.
         */
        fun fromByte(order: Byte): ListOrder {
            return when (order) {
                UNORDERED.asByte() -> UNORDERED
                ORDERED.asByte() -> ORDERED
                else -> UNKNOWN
            }
        }
    }
}
