package com.aerospike.connect.jms.config

import com.fasterxml.jackson.annotation.JsonCreator

/**
 * The JMS delivery modes.
 */
enum class JmsDeliveryMode(val jmsDeliverModeInt: Int) {
    // Values of the JMS DeliveryMode constants.
    PERSISTENT(2),
    NON_PERSISTENT(1),
    ;

    companion object {
        /**
         * Parses the delivery mode identifier.
         *
         * @param key the string representation of the delivery mode.
         * @return the delivery mode represented by the key.
         * @throws Exception if the key does not represent a valid delivery mode.
         */
        @JvmStatic
        @JsonCreator
        fun fromString(key: String?): JmsDeliveryMode? = key?.let {
            // A null key skips parsing and returns null rather than failing.
            try {
                // Case is ignored and dashes map to underscores, so "non-persistent" gives
                // NON_PERSISTENT.
                valueOf(key.uppercase().replace("-", "_"))
            } catch (e: IllegalArgumentException) {
                // Only the bad key goes into the message; the IllegalArgumentException is not
                // chained.
                throw Exception("unknown delivery mode $key")
            }
        }
    }
}
