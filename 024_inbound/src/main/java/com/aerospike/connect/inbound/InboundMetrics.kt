/*
 * Records how long custom inbound message transformers take in one singleton timer registered at
 * DEBUG log level, with callers wrapping each transform in timeCustomMessageTransformer.
 */
package com.aerospike.connect.inbound

import ch.qos.logback.classic.Level

import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.codahale.metrics.Timer

import jakarta.inject.Inject
import jakarta.inject.Singleton

@Singleton
class InboundMetrics @Inject constructor(metricRegistry: AerospikeMetricRegistry) {

    private val customMessageTransformer: Timer =
        metricRegistry.timer(
            name = CUSTOM_MESSAGE_TRANSFORMER_NAME,
            logLevel = Level.DEBUG,
        )

    fun <T> timeCustomMessageTransformer(transform: () -> T) =
        customMessageTransformer.time().run {
            try {
                transform()
            } finally {
                // Stopping in finally records the elapsed time even when the transform throws, and
                // the exception still propagates.
                stop()
            }
        }

    companion object {
        const val CUSTOM_MESSAGE_TRANSFORMER_NAME = "custom-message-transformer"
    }
}
