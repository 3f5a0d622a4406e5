/*
 * Publishes a "requests-lag" gauge: the time between now and the last-update time of the most
 * recent record seen. handleRecord only stores the metadata. At construction, a coroutine starts
 * on a single-thread dispatcher and reads that metadata on each one-second ticker tick. It then
 * sets the gauge and clears the stored value, so the gauge keeps its old value through intervals
 * with no records.
 */
package com.aerospike.connect.outbound

import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ErrorRegistry
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.launch

@Singleton
class LagCalculator @Inject constructor(
    aerospikeMetricRegistry: AerospikeMetricRegistry,
    private val errorRegistry: ErrorRegistry,
) {
    companion object {
        const val SAMPLE_INTERVAL = 1000L
        const val LAG_METRIC_NAME = "requests-lag"
    }

    /**
     * Lazy, so the gauge is registered only on the first tick that has a timestamp.
     */
    private val lagMetric by lazy {
        (aerospikeMetricRegistry.gauge(
            LAG_METRIC_NAME,
            description = LAG_METRIC_NAME,
        ) { DefaultSettableGauge<Long>(0) }
            .delegate as SettableGauge<Long>)
    }

    /**
     * Ticks every 1000 ms, starting with no initial delay.
     */
    private val tickerChannel = ticker(SAMPLE_INTERVAL, 0)
    private var latestMetadata: XdrRecordMetadata? = null

    private val coroutineScope: CoroutineScope = CoroutineScope(
        Executors.newFixedThreadPool(1).asCoroutineDispatcher() + SupervisorJob(),
    )

    init {
        coroutineScope.launch {
            updateLag()
        }
    }

    private suspend fun updateLag() {
        for (tick in tickerChannel) {
            try {
                val localCopy = latestMetadata
                val recordLutMs = localCopy?.lastUpdateTimeMs
                if (recordLutMs != null) {
                    val lag = System.currentTimeMillis() - recordLutMs
                    // A record timestamp ahead of the local clock gives a negative lag, which is
                    // skipped and leaves the gauge unchanged. Example: last update 9,500 and now
                    // 10,000 give 500.
                    if (lag >= 0) {
                        lagMetric.setValue(lag)
                    }
                }
                // Cleared so the same record isn't measured again on later ticks.
                latestMetadata = null
            } catch (e: Exception) {
                // The error is recorded and the loop goes on to the next tick.
                errorRegistry.record(Exception("error updating lag", e))
            }
        }
    }

    fun handleRecord(metadata: XdrRecordMetadata) {
        latestMetadata = metadata
    }
}
