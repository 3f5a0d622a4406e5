package com.aerospike.connect.outbound.tcp.pipeline

/**
 * Message to write when writing acks stops because the ack channel is closed for receiving.
 */
internal object XdrAckWriterWriteAcksClosure3 : () -> String {
    /**
     * Holds no state, so one shared instance serves every call.
     */
    override fun invoke(): String {
        return "stopping write acks, ack channel is closed for receiving"
    }
}
