package com.aerospike.connect.esp.outbound.config

/**
 * HTTP protocol to be used for talking to the listener.
 */
enum class Protocol {
    /**
     * Renaming a constant changes what name() returns and what valueOf() accepts.
     */
    HTTP_1_1,
    HTTP_2
}
