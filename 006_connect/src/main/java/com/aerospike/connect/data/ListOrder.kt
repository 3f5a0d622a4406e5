package com.aerospike.connect.data

enum class ListOrder(v: Int) {
    UNKNOWN(-1),

    /**
     * List is not ordered. This is the default.
     */
    UNORDERED(0),

    /**
     * List is ordered.
     */
    ORDERED(1);

    private val byteValue: Byte = v.toByte()

    fun asByte(): Byte {
        return byteValue
    }

    companion object {
        /**
         * Bytes other than 0 and 1, including UNKNOWN's own -1, decode to UNKNOWN instead of
         * throwing.
         */
        fun fromByte(order: Byte): ListOrder {
            return when (order.toInt()) {
                0 -> UNORDERED
                1 -> ORDERED
                else -> UNKNOWN
            }
        }
    }
}
