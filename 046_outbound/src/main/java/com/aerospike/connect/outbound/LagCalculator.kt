/*
 * Reports replication lag as a gauge. handleRecord keeps only the newest record's metadata, and a
 * coroutine on its own single thread wakes once per sample interval. On each wake it sets the
 * gauge to the current time minus that record's last update time, then clears the stored metadata.
 * A tick with no new record leaves the gauge at its previous value.
 */
package com.aerospike.connect.outbound

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.metrics.AerospikeGauge
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.codahale.metrics.DefaultSettableGauge
import com.aerospike.connect.metrics.ErrorRegistry
import com.codahale.metrics.SettableGauge
import jakarta.inject.Inject
import jakarta.inject.Singleton
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.launch

@Singleton
class LagCalculator @Inject constructor(
    aerospikeMetricRegistry: AerospikeMetricRegistry,
    private val errorRegistry: ErrorRegistry,
) {
    companion object {
        const val LAG_METRIC_NAME = "requests-lag"
        // Time between samples in millis. Here we'll update the reported lag
        // value every second.
        const val SAMPLE_INTERVAL = 1000L
    }

    /**
     * The gauge is built on the first sample, starting at 0; the casts rely on the registry
     * returning an AerospikeGauge whose delegate is settable.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    private val lagMetric by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        ((aerospikeMetricRegistry.gauge(
            LAG_METRIC_NAME,
            prometheusMetricName = LAG_METRIC_NAME
        ) {
            DefaultSettableGauge(0L)
        } as AerospikeGauge<*>).delegate as SettableGauge<Long>)
    }

    /**
     * With zero initial delay, the first tick arrives at once and then every SAMPLE_INTERVAL
     * milliseconds.
     */
    @OptIn(ObsoleteCoroutinesApi::class)
    private val tickerChannel: ReceiveChannel<Unit> =
        ticker(delayMillis = SAMPLE_INTERVAL, initialDelayMillis = 0)

    private var latestMetadata: XdrRecordMetadata? = null

    // Async updateLag function (running on a dedicated single-thread pool).
    private val coroutineScope = CoroutineScope(
        Executors.newFixedThreadPool(1).asCoroutineDispatcher() + SupervisorJob()
    )

    /**
     * Sampling begins at construction and runs for the object's lifetime.
     */
    init {
        coroutineScope.launch {
            updateLag()
        }
    }

    private suspend fun updateLag() {
        for (ignored in tickerChannel) {
            try {
                latestMetadata?.lastUpdateTimeMs?.let {
                    (System.currentTimeMillis() - it).let { lag ->
                        if (lag >= 0) {
                            lagMetric.setValue(lag)
                        }
                    }
                }
                // Clearing the metadata means each record is measured on at most one tick.
                latestMetadata = null
            } catch (e: java.lang.Exception) {
                // The exception is recorded and the loop goes on, so one failure does not stop
                // later samples.
                errorRegistry.record(Exception("error updating lag", e))
            }
        }
    }

    fun handleRecord(metadata: XdrRecordMetadata) {
        // Records arriving between ticks overwrite each other; only the last one is sampled.
        latestMetadata = metadata
    }
}
