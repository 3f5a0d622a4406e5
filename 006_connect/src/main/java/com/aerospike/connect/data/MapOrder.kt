package com.aerospike.connect.data

/**
 * Map storage order.
 */
enum class MapOrder(v: Int) {
    UNKNOWN(-1),

    /**
     * Map is not ordered. This is the default.
     */
    UNORDERED(0),

    /**
     * Order map by key.
     */
    KEY(1),

    /**
     * Order map by key, then value.
     */
    KEY_VALUE(3);

    private val byteValue: Byte = v.toByte()

    fun asByte(): Byte {
        return byteValue
    }

    companion object {
        /**
         * Codes are 0, 1 and 3, not consecutive; 2 and every other byte decode to UNKNOWN instead
         * of throwing.
         */
        fun fromByte(order: Byte): MapOrder {
            return when (order.toInt()) {
                0 -> UNORDERED
                1 -> KEY
                3 -> KEY_VALUE
                else -> UNKNOWN
            }
        }
    }
}
