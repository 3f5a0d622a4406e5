/*
 * Publishes metrics as JSON under /metrics. The root path groups the registry's counters, timers,
 * gauges, histograms and meters by kind and keeps only entries that the injected filter matches.
 * The /errors path reports the error registry the same way but without filtering, and it turns
 * each metric into a plain map through a Jackson round trip. All dependencies come from the
 * application injector once, at construction.
 */
package com.aerospike.connect.metrics.manage.service

import com.aerospike.connect.metrics.AerospikeMetricFilter
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ErrorRegistry
import com.aerospike.connect.metrics.manage.app.ManageApplication
import com.codahale.metrics.Metric
import com.fasterxml.jackson.databind.ObjectMapper
import jakarta.inject.Singleton
import jakarta.ws.rs.GET
import jakarta.ws.rs.Path
import jakarta.ws.rs.Produces
import jakarta.ws.rs.core.MediaType

@Path("/metrics")
@Singleton
class MetricsWebService {
    private val metricRegistry: AerospikeMetricRegistry =
        ManageApplication.injector.getInstance(AerospikeMetricRegistry::class.java)
    private val errorRegistry: ErrorRegistry = ManageApplication.injector.getInstance(ErrorRegistry::class.java)
    private val objectMapper: ObjectMapper = ManageApplication.injector.getInstance(ObjectMapper::class.java)
    private val metricFilter: AerospikeMetricFilter =
        ManageApplication.injector.getInstance(AerospikeMetricFilter::class.java)

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    fun metrics(): Map<String, Map<String, Metric>> {
        // A kind is added only when the registry has any metrics of it. A kind whose entries are
        // all rejected by the filter still appears, as an empty map.
        val metrics = mutableMapOf<String, Map<String, Metric>>()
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
     * Passes both the metric's name and the metric itself to the filter for the keep-or-drop
     * decision.
     */
    private fun displayMetric(metric: Map.Entry<String, Metric>): Boolean {
        return metricFilter.matches(metric.key, metric.value)
    }

    @GET
    @Path("/errors")
    @Produces(MediaType.APPLICATION_JSON)
    fun errors(): Map<String, Map<String, Map<String, Any>>> {
        val metrics = mutableMapOf<String, Map<String, Map<String, Any>>>()
        // The result map is filled inside the callback that report invokes with a registry. The
        // same skip-empty-kinds rule applies as in metrics().
        errorRegistry.report { registry ->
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

    @Suppress("UNCHECKED_CAST")
    private fun metricsToMap(metric: Metric): Map<String, Any> {
        // The metric is written to JSON bytes with the shared ObjectMapper and read back as a
        // generic map, so the result holds whatever properties that mapper serializes. The cast is
        // unchecked because readValue returns a raw Map.
        return objectMapper.readValue(objectMapper.writeValueAsBytes(metric), Map::class.java) as Map<String, Any>
    }
}
