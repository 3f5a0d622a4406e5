/*
 * Serves two JSON GET endpoints under /metrics. The first returns the live metric registry grouped
 * by kind (counters, timers, gauges, histograms and meters), keeping each entry only if the metric
 * filter accepts it. The second walks the error registry through its report callback and turns
 * each metric into a plain map by round-tripping it through the Jackson mapper. Kinds with no
 * registered metrics are left out of both responses.
 */
package com.aerospike.connect.outbound.server.manage.service

import com.aerospike.connect.metrics.AerospikeMetricFilter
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
    private val metricFilter: AerospikeMetricFilter
) {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun metrics(): Map<String, Map<String, Metric>> {
        val metrics = mutableMapOf<String, Map<String, Metric>>()
        // The isNotEmpty check only skips kinds that have no registered metrics. A kind whose
        // every entry the filter rejects still appears, as an empty map.
        if (metricRegistry.counters.isNotEmpty()) {
            metrics["counters"] = metricRegistry.counters.filter { displayMetric(it) }
        }
        if (metricRegistry.timers.isNotEmpty()) {
            metrics["timers"] = metricRegistry.timers.filter { displayMetric(it) }
        }
        if (metricRegistry.gauges.isNotEmpty()) {
            metrics["gauges"] = metricRegistry.gauges.filter { displayMetric(it) }
        }
        if (metricRegistry.histograms.isNotEmpty()) {
            metrics["histograms"] = metricRegistry.histograms.filter { displayMetric(it) }
        }
        if (metricRegistry.meters.isNotEmpty()) {
            metrics["meters"] = metricRegistry.meters.filter { displayMetric(it) }
        }
        return metrics
    }

    /**
     * Hands the keep-or-drop decision for each name and metric pair to the filter. It is generic
     * so the same check fits the map of every metric type.
     */
    private fun <T: Metric>displayMetric(metric: Map.Entry<String, T>): Boolean {
        return metricFilter.matches(metric.key, metric.value)
    }

    @GET
    @Path("/errors")
    @Produces(MediaType.APPLICATION_JSON)
    fun errors(): Map<String, Map<String, Map<String, Any>>> {
        val metrics = mutableMapOf<String, Map<String, Map<String, Any>>>()
        // The result map is written only inside the report callback. If the callback is never
        // invoked, an empty map is returned.
        errorRegistry.report{ registry ->
            if (registry.counters.isNotEmpty()) {
                metrics["counters"] = registry.counters.mapValues { metricsToMap(it.value) }
            }
            if (registry.timers.isNotEmpty()) {
                metrics["timers"] = registry.timers.mapValues { metricsToMap(it.value) }
            }
            if (registry.gauges.isNotEmpty()) {
                metrics["gauges"] = registry.gauges.mapValues { metricsToMap(it.value) }
            }
            if (registry.histograms.isNotEmpty()) {
                metrics["histograms"] = registry.histograms.mapValues { metricsToMap(it.value) }
            }
            if (registry.meters.isNotEmpty()) {
                metrics["meters"] = registry.meters.mapValues { metricsToMap(it.value) }
            }
        }
        return metrics
    }

    private fun metricsToMap(metric: Metric): Map<String, Any> {
        // Serializes the metric to JSON bytes and reads them back as a generic Map. The response
        // then carries whatever fields the mapper writes for that metric, not the metric object
        // itself.
        @Suppress("UNCHECKED_CAST")
        return objectMapper.readValue(objectMapper.writeValueAsBytes(metric), Map::class.java) as Map<String, Any>
    }
}
