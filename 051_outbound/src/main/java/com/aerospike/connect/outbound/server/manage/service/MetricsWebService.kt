/*
 * Serves two JSON GET endpoints with metric snapshots. /metrics lists the metric registry's
 * counters, timers, gauges, histograms and meters, and hides metrics logged below INFO.
 * /metrics/errors lists the error registry's metrics, each turned into a plain map through the
 * ObjectMapper. Both group their results by metric kind and leave out any kind that has no
 * metrics.
 */
package com.aerospike.connect.outbound.server.manage.service

import ch.qos.logback.classic.Level
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ErrorRegistry
import com.codahale.metrics.Metric
import com.fasterxml.jackson.databind.ObjectMapper
import io.swagger.annotations.Api
import javax.inject.Inject
import javax.inject.Singleton
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.Produces

@Api("metrics")
@Path("/metrics")
@Singleton
class MetricsWebService @Inject constructor(
    private val metricRegistry: AerospikeMetricRegistry,
    private val errorRegistry: ErrorRegistry,
    private val objectMapper: ObjectMapper
) {
    @GET
    @Produces("application/json")
    fun metrics(): Map<String, Map<String, Metric>> {
        // Keys are kind names, and a kind is added only if the registry has at least one metric of
        // it, so an empty registry returns an empty JSON object.
        val metrics = mutableMapOf<String, Map<String, Metric>>()

        val counters = metricRegistry.counters
        if (counters.isNotEmpty()) {
            // The emptiness check runs before filtering, so a kind whose metrics are all below
            // INFO still appears, as an empty map.
            metrics["counters"] = counters.filterKeys { displayMetric(it) }
        }

        val timers = metricRegistry.timers
        if (timers.isNotEmpty()) {
            metrics["timers"] = timers.filterKeys { displayMetric(it) }
        }

        val gauges = metricRegistry.gauges
        if (gauges.isNotEmpty()) {
            metrics["gauges"] = gauges.filterKeys { displayMetric(it) }
        }

        val histograms = metricRegistry.histograms
        if (histograms.isNotEmpty()) {
            metrics["histograms"] = histograms.filterKeys { displayMetric(it) }
        }

        val meters = metricRegistry.meters
        if (meters.isNotEmpty()) {
            metrics["meters"] = meters.filterKeys { displayMetric(it) }
        }

        return metrics
    }

    // Shows metrics that have no log level or a log level of INFO and above.
    private fun displayMetric(metricName: String): Boolean {
        // For example, a metric registered at DEBUG is hidden, while one at WARN is shown.
        val level = metricRegistry.getLogLevel(metricName)
        return level == null || level.isGreaterOrEqual(Level.INFO)
    }


    @GET
    @Path("/errors")
    @Produces("application/json")
    fun errors(): Map<String, Map<String, Map<String, Any>>> {
        val metrics = mutableMapOf<String, Map<String, Map<String, Any>>>()

        // The result map is filled inside the callback passed to report, and unlike metrics() no
        // log-level filter is applied here.
        errorRegistry.report { registry ->
            val counters = registry.counters
            if (counters.isNotEmpty()) {
                metrics["counters"] = counters.mapValues { metricsToMap(it.value) }
            }

            val timers = registry.timers
            if (timers.isNotEmpty()) {
                metrics["timers"] = timers.mapValues { metricsToMap(it.value) }
            }

            val gauges = registry.gauges
            if (gauges.isNotEmpty()) {
                metrics["gauges"] = gauges.mapValues { metricsToMap(it.value) }
            }

            val histograms = registry.histograms
            if (histograms.isNotEmpty()) {
                metrics["histograms"] = histograms.mapValues { metricsToMap(it.value) }
            }

            val meters = registry.meters
            if (meters.isNotEmpty()) {
                metrics["meters"] = meters.mapValues { metricsToMap(it.value) }
            }
        }

        return metrics
    }

    private fun metricsToMap(metric: Metric): Map<String, Any> {
        // Writes the metric to JSON bytes and reads them back, so the response holds its
        // serialized fields as a generic map rather than the metric object itself; the cast to
        // Map<String, Any> is unchecked.
        return objectMapper.readValue(objectMapper.writeValueAsBytes(metric), Map::class.java) as Map<String, Any>
    }
}
