/*
 * Runs periodic HTTP health checks against a destination's configured URLs and tracks which URLs
 * are currently usable. On every tick of a fixed-interval ticker, one async GET is started per
 * URL. One job per URL then awaits its result and shifts a pass/fail bit into that URL's history
 * word. All of those jobs are joined before the next tick. isUrlActive reads these history words,
 * and close stops the ticker, which ends the check loop.
 */
package com.aerospike.connect.esp.outbound.dispatcher

import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.esp.outbound.http.HttpService
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ErrorRegistry
import com.codahale.metrics.Counter
import com.google.inject.name.Named
import java.io.Closeable
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker
import mu.KLogger
import mu.KotlinLogging

@Singleton
class DestinationHealthChecker @Inject constructor(@Named("com.aerospike.connect.esp.EspOutboundDestinationGuiceModule.destinationId") private val destinationId: String,
                                                   private val httpService: HttpService,
                                                   internal val destinationConfig: EspOutboundDestinationConfig,
                                                   @Named(DESTINATION_HEALTH_CHECK_DISPATCHER)
                                                   private val dispatcher: ExecutorCoroutineDispatcher,
                                                   private val errorRegistry: ErrorRegistry,
                                                   metricRegistry: AerospikeMetricRegistry) : Closeable {

    companion object {
        const val DESTINATION_HEALTH_CHECK_DISPATCHER =
            "com.aerospike.connect.esp.dispatcher.DestinationHealthChecker.DESTINATION_HEALTH_CHECK_DISPATCHER"

        private val log: KLogger = KotlinLogging.logger {}

        private const val PROMETHEUS_METRIC_NAME = "health_check"
    }

    /**
     * SupervisorJob keeps one failed child coroutine from cancelling its siblings or the scope.
     */
    private val coroutineScope = CoroutineScope(dispatcher + SupervisorJob())

    /**
     * With zero initial delay, the first round of checks runs as soon as the loop starts reading.
     */
    private val tickerChannel: ReceiveChannel<Unit> = ticker(
        delayMillis = destinationConfig.healthCheckConfig.intervalSeconds * 1000,
        initialDelayMillis = 0
    )

    /**
     * One history word per URL, indexed like healthCheckUrls; bit 0 is the latest result, where 1
     * means failure. Starting at 0 means every URL counts as active before any check has run.
     */
    private val urlHealthStatus = Array(destinationConfig.healthCheckUrls.size) {
        0L
    }

    /**
     * Keeps the low healthyThreshold bits; with a threshold of 3, -1 shl 3 is ...11111000, and
     * inverting it gives 0b111.
     */
    private val mask: Long by lazy {
        (-1L.shl(destinationConfig.healthCheckConfig.healthyThreshold)).inv()
    }

    private val successMetric: Counter = metricRegistry.counter(
        name = "health-check-successes-$destinationId",
        namespace = PROMETHEUS_METRIC_NAME,
        staticTags = listOf("status" to "success", "destination" to destinationId)
    )

    private val errorMetric: Counter = metricRegistry.counter(
        name = "health-check-errors-$destinationId",
        namespace = PROMETHEUS_METRIC_NAME,
        staticTags = listOf("status" to "error", "destination" to destinationId)
    )

    init {
        coroutineScope.launch {
            delay(1000)
            log.info { "health check URLs: ${destinationConfig.healthCheckUrls}" }
        }
        coroutineScope.launch {
            performHealthCheck()
        }
    }

    /**
     * Active only if none of the last healthyThreshold results failed. With a threshold of 3, a
     * failure followed by two successes gives 0b100 and 0b100 and 7 = 4, so inactive; a third
     * success gives 0b1000 and 7 = 0, so active again. index must be within the URL list.
     */
    fun isUrlActive(index: Int): Boolean {
        return (urlHealthStatus[index] and mask) == 0L
    }

    private suspend fun performHealthCheck() {
        // Cancelling tickerChannel in close ends this loop.
        for (tick in tickerChannel) {
            try {
                val asyncHealthCheckCalls = launchHealthCheck()

                val updateTrackerJobs = updateHealthCheckStatus(asyncHealthCheckCalls)
                // Joining here means each URL's word is written by at most one job at a time, and
                // a round finishes before the next tick is read.
                for (job in updateTrackerJobs) {
                    job.join()
                }
            } catch (e: Exception) {
                errorRegistry.record(Exception("error running health check", e))
            }
        }
    }

    private fun updateHealthCheckStatus(asyncHealthCheckCalls: List<Pair<Int, Deferred<Unit>>>): List<Job> =
        asyncHealthCheckCalls.map { pair ->
            coroutineScope.launch {
                // Shifting left ages older results out, so only recent bits stay under the mask.
                var newTracker = urlHealthStatus[pair.first] shl 1
                //check health check result
                try {
                    pair.second.await()
                    successMetric.inc()
                } catch (e: Exception) {
                    errorRegistry.record(
                        Exception(
                            "health check error on URL ${destinationConfig.healthCheckUrls[pair.first]} - ${e.message}", e
                        )
                    )
                    // Marks this round as failed in bit 0, which the shift just cleared.
                    newTracker += 1
                    errorMetric.inc()
                }
                urlHealthStatus[pair.first] = newTracker
            }
        }

    /**
     * Pairs each async call with its URL's index so the result can be stored in the matching slot.
     */
    private fun launchHealthCheck(): List<Pair<Int, Deferred<Unit>>> =
        destinationConfig.healthCheckUrls.mapIndexed { index, url ->
            index to coroutineScope.async {
                val headers = destinationConfig.headersConfig.headers
                httpService.get(
                    url = url,
                    timeout = destinationConfig.healthCheckConfig.callTimeout,
                    successStatusCodes = destinationConfig.httpSuccessStatusCodes,
                    headers = *headers
                )
            }
        }

    override fun close() {
        tickerChannel.cancel()
    }
}
