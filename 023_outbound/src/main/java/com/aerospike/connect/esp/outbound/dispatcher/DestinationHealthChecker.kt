/*
 * Probes the health-check URLs of one outbound destination over HTTP and keeps, for each URL, a
 * bit history of recent failures that isUrlActive reads. After construction a coroutine waits one
 * second and, if checks are enabled, consumes a ticker. On each tick it starts one async GET per
 * URL, then one updater coroutine per URL that awaits that GET and records the result, and it
 * joins every updater before waiting for the next tick. close stops the ticker and all running
 * work.
 */
package com.aerospike.connect.esp.outbound.dispatcher

import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.esp.outbound.http.HttpService
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ErrorRegistry
import com.google.inject.name.Named
import jakarta.inject.Inject
import jakarta.inject.Singleton
import java.io.Closeable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Singleton
class DestinationHealthChecker @Inject constructor(
    @Named("com.aerospike.connect.esp.EspOutboundDestinationGuiceModule.destinationId") private val destinationId: String,

    private val httpService: HttpService,
    private val destinationConfig: EspOutboundDestinationConfig,
    @Named(DESTINATION_HEALTH_CHECK_DISPATCHER) private val dispatcher: ExecutorCoroutineDispatcher,
    private val errorRegistry: ErrorRegistry,
    metricRegistry: AerospikeMetricRegistry,
) : Closeable {
    /**
     * SupervisorJob keeps one failed health-check child from cancelling its siblings or the scope.
     */
    private val coroutineScope = CoroutineScope(dispatcher + SupervisorJob())
    /**
     * Fires at once and then every intervalSeconds; it is created even when checks are disabled.
     */
    private val tickerChannel = ticker(
        delayMillis = destinationConfig.healthCheckConfig.intervalSeconds * 1000,
        initialDelayMillis = 0
    )
    /**
     * One history per URL, indexed like healthCheckUrls: bit 0 holds the latest result, 1 meaning
     * failure, and older results move to higher bits.
     */
    private val urlHealthStatus = Array(destinationConfig.healthCheckUrls.size) { 0L }
    /**
     * Keeps the low healthyThreshold bits; threshold 3 gives ~(...11111000) = 0b111, and threshold
     * 0 gives 0, so every URL then counts as active.
     */
    private val mask: Long by lazy {
        (-1L shl destinationConfig.healthCheckConfig.healthyThreshold).inv()
    }
    private val successMetric = metricRegistry.counter(
        name = "health-check-successes-$destinationId",
        prometheusMetricName = PROMETHEUS_METRIC_NAME,
        prometheusLabels = listOf(
            "status" to "success",
            "destination" to destinationId
        )
    )
    private val errorMetric = metricRegistry.counter(
        name = "health-check-errors-$destinationId",
        prometheusMetricName = PROMETHEUS_METRIC_NAME,
        prometheusLabels = listOf(
            "status" to "error",
            "destination" to destinationId
        )
    )

    init {
        coroutineScope.launch {
            delay(1000L)
            val healthCheckUrls = destinationConfig.healthCheckUrls
            if (destinationConfig.healthCheckConfig.enabled) {
                log.info { "health check URLs: $healthCheckUrls" }

                performHealthCheck()
            } else {
                log.info { "health check is disabled for URLs: $healthCheckUrls" }
            }
        }
    }

    companion object {
        const val DESTINATION_HEALTH_CHECK_DISPATCHER =
            "com.aerospike.connect.esp.dispatcher.DestinationHealthChecker.DESTINATION_HEALTH_CHECK_DISPATCHER"

        private const val PROMETHEUS_METRIC_NAME = "health_check"
        private val log = KotlinLogging.logger {}
    }

    fun isUrlActive(index: Int): Boolean {
        // Active only if none of the last healthyThreshold checks failed, so history 0b1000 with
        // mask 0b111 is active; an unchecked URL (0) is active too.
        return urlHealthStatus[index] and mask == 0L
    }

    @OptIn(ObsoleteCoroutinesApi::class)
    private suspend fun performHealthCheck() {
        val tickerChannelIterator = tickerChannel.iterator()
        // Runs until close cancels the ticker.
        while (tickerChannelIterator.hasNext()) {
            tickerChannelIterator.next()
            try {
                val asyncHealthCheckCalls = launchHealthCheck()

                val updateTrackerJobs = updateHealthCheckStatus(asyncHealthCheckCalls)

                // Waiting here keeps one round's updates to the shared histories from overlapping
                // the next round.
                updateTrackerJobs.forEach {
                    it.join()
                }
            } catch (e: Exception) {
                // A failed round is recorded and the loop carries on at the next tick.
                errorRegistry.record(Exception("error running health check", e))
            }
        }
    }

    private fun updateHealthCheckStatus(
        asyncHealthCheckCalls: List<Pair<Int, Deferred<Unit>>>
    ) = asyncHealthCheckCalls.map { (i, healthCheckJob) ->
        coroutineScope.launch {
            // Shifting first leaves bit 0 clear, which records a success unless the catch sets it.
            var newHealthCheckTracker = (urlHealthStatus[i] shl 1)
            try {
                healthCheckJob.await()
                successMetric.inc()
            } catch (e: Exception) {
                errorRegistry.record(
                    Exception(
                        "health check error on URL " +
                                "${destinationConfig.healthCheckUrls[i]} - ${e.message}", e
                    )
                )
                // The shifted value ends in 0, so the increment sets only bit 0 to mark this
                // failure.
                newHealthCheckTracker++
                errorMetric.inc()
            }

            urlHealthStatus[i] = newHealthCheckTracker
        }
    }

    /**
     * Pairs each call with its URL index so the updater writes the matching history slot.
     */
    private fun launchHealthCheck() =
        destinationConfig.healthCheckUrls.mapIndexed { i, healthCheckUrl ->
            Pair(i, coroutineScope.async {
                httpService.get(
                    url = healthCheckUrl,
                    timeout =
                    destinationConfig.healthCheckConfig.callTimeout,
                    successStatusCodes = destinationConfig.httpSuccessStatusCodes,
                    headers = destinationConfig.headersConfig.getHeaders()
                )
            })
        }

    override fun close() {
        // Cancelling the ticker ends the loop; cancelling the scope stops in-flight calls and
        // updaters.
        tickerChannel.cancel()
        coroutineScope.cancel()
    }
}
