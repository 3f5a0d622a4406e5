/*
 * Periodically writes each registered metric to the log as one line. A daemon single-thread
 * scheduler calls tick. tick merges the registry's five metric maps, sorts the entries by priority
 * group, then priority, then name, and logs each one through the proxy for its level when that
 * level is enabled.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.aerospike.connect.metrics.inject.MetricsGuiceModule
import com.codahale.metrics.Counting
import com.codahale.metrics.Gauge
import com.codahale.metrics.Metered
import com.codahale.metrics.Metric
import com.codahale.metrics.Sampling
import jakarta.inject.Inject
import jakarta.inject.Named
import jakarta.inject.Singleton
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.slf4j.LoggerFactory

/**
 * Logs the metrics of the registry every ticker interval, ordered by their [TickerPriority], each at the log
 * level it was registered with. It starts when it is first injected and runs until [stop].
 */
@Singleton
class Ticker @Inject constructor(
    private val metricRegistry: AerospikeMetricRegistry,
    @Named(MetricsGuiceModule.TICKER_INTERVAL_ANNOTATION) tickerIntervalSeconds: Int,
) {
    private val logger = LoggerFactory.getLogger(Ticker::class.java)
    /**
     * Each level a metric can name maps to a proxy here; a level missing from this map makes tick
     * skip the metric.
     */
    private val proxies: Map<Level, LoggerProxy> = mapOf(
        Level.TRACE to TraceLoggerProxy(logger),
        Level.DEBUG to DebugLoggerProxy(logger),
        Level.INFO to InfoLoggerProxy(logger),
        Level.WARN to WarnLoggerProxy(logger),
        Level.ERROR to ErrorLoggerProxy(logger),
        Level.OFF to OffLoggerProxy(logger),
    )
    /**
     * A daemon thread, so the ticker does not keep the JVM alive when stop is never called.
     */
    private val executor = Executors.newSingleThreadScheduledExecutor {
        Thread(it, "metrics-ticker").apply { isDaemon = true }
    }

    init {
        // The first tick runs one interval after construction: with an interval of 30, ticks run
        // at 30 s, 60 s and so on. A non-positive interval makes scheduleAtFixedRate throw, which
        // fails construction.
        executor.scheduleAtFixedRate(
            ::tick, tickerIntervalSeconds.toLong(), tickerIntervalSeconds.toLong(), TimeUnit.SECONDS
        )
    }

    fun stop() {
        executor.shutdownNow()
    }

    internal fun tick() {
        // Map plus keeps the later map's entry on a duplicate name, so a timer would replace a
        // gauge of the same name.
        val metrics: Map<String, Metric> = metricRegistry.gauges + metricRegistry.counters +
            metricRegistry.histograms + metricRegistry.meters + metricRegistry.timers
        // Metrics that are not AerospikeMetric get group "" and priority 0, so they sort first,
        // ordered among themselves by name, and they log at DEBUG.
        metrics.entries
            .sortedWith(compareBy({ priority(it.value).group }, { priority(it.value).priority }, { it.key }))
            .forEach { (name, metric) ->
                val proxy = proxies[(metric as? AerospikeMetric)?.logLevel ?: Level.DEBUG] ?: return@forEach
                if (proxy.isEnabled()) {
                    proxy.log("{}: {}", name, describe(metric))
                }
            }
    }

    private fun priority(metric: Metric) =
        (metric as? AerospikeMetric)?.tickerPriority ?: TickerPriority("", 0)

    /**
     * Builds the line from the interfaces the metric implements: a timer is Metered, and so
     * Counting, and also Sampling, so it gets count, rate and snapshot parts, e.g. count=10
     * rate=0.17/s mean=2.00 p99=5.00 max=7.
     */
    private fun describe(metric: Metric): String {
        val parts = mutableListOf<String>()
        if (metric is Gauge<*>) parts += "value=${metric.value}"
        if (metric is Counting) parts += "count=${metric.count}"
        if (metric is Metered) parts += "rate=%.2f/s".format(metric.oneMinuteRate)
        if (metric is Sampling) {
            val snapshot = metric.snapshot
            parts += "mean=%.2f p99=%.2f max=%d".format(snapshot.mean, snapshot.get99thPercentile(), snapshot.max)
        }
        return parts.joinToString(" ")
    }
}
