/*
 * Reports application metrics as JSON under /metrics. The main GET groups the registry's counters,
 * timers, gauges, histograms and meters by type, and hides any metric whose registered log level
 * is below INFO. /metrics/errors goes through the error registry's report callback instead. It
 * turns each metric into a plain map by a JSON round trip through the injected ObjectMapper.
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
import javax.ws.rs.core.MediaType

@Singleton
@Api(value = "metrics")
@Path("/metrics")
class MetricsWebService @Inject constructor(
    private val metricRegistry: AerospikeMetricRegistry,
    private val errorRegistry: ErrorRegistry,
    private val objectMapper: ObjectMapper,
) {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun metrics(): Map<String, Map<String, Metric>> {
        // A type key is added only when that registry group is non-empty, so an empty group is
        // left out rather than shown as an empty map. A group whose metrics are all filtered out
        // still appears, as an empty map.
        val metrics = mutableMapOf<String, Map<String, Metric>>()
        val counters = metricRegistry.counters
        if (counters.isNotEmpty()) {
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

    private fun displayMetric(metricName: String): Boolean {
        val level = metricRegistry.getLogLevel(metricName)
        // A metric with no registered level is always shown; otherwise INFO or above passes, so a
        // metric tagged DEBUG is hidden while one tagged WARN is shown.
        return if (level == null) true else level.isGreaterOrEqual(Level.INFO)
    }

    @GET
    @Path("/errors")
    @Produces(MediaType.APPLICATION_JSON)
    fun errors(): Map<String, Map<String, Map<String, Any>>> {
        val metrics = mutableMapOf<String, Map<String, Map<String, Any>>>()
        // The result map is filled inside the report callback. If report invokes it more than
        // once, a later call replaces each type entry. Unlike metrics(), no level filter is
        // applied here.
        errorRegistry.report { errorMetricRegistry ->
            val counters = errorMetricRegistry.counters
            if (counters.isNotEmpty()) {
                metrics["counters"] = counters.mapValues { metricsToMap(it.value) }
            }
            val timers = errorMetricRegistry.timers
            if (timers.isNotEmpty()) {
                metrics["timers"] = timers.mapValues { metricsToMap(it.value) }
            }
            val gauges = errorMetricRegistry.gauges
            if (gauges.isNotEmpty()) {
                metrics["gauges"] = gauges.mapValues { metricsToMap(it.value) }
            }
            val histograms = errorMetricRegistry.histograms
            if (histograms.isNotEmpty()) {
                metrics["histograms"] = histograms.mapValues { metricsToMap(it.value) }
            }
            val meters = errorMetricRegistry.meters
            if (meters.isNotEmpty()) {
                metrics["meters"] = meters.mapValues { metricsToMap(it.value) }
            }
        }
        return metrics
    }

    private fun metricsToMap(metric: Metric): Map<String, Any> {
        // Converts the metric to a plain map through a JSON round trip
        return objectMapper.readValue(objectMapper.writeValueAsBytes(metric), Map::class.java) as Map<String, Any>
    }
}
