/*
 * Bundles a record with its ack and a running timer; close stops the timer and then closes the
 * record.
 */
package com.aerospike.connect.outbound.tcp.pipeline

import com.aerospike.connect.outbound.XdrAck
import com.codahale.metrics.Timer
import mu.KotlinLogging

data class XdrAckItem(val record: XdrRecord, val ack: XdrAck, private val timer: Timer.Context) {
    fun close() {
        timer.stop()
        record.close()
    }

    fun logName(): String = record.logName()

    companion object {
        private val log = KotlinLogging.logger {}
    }
}
