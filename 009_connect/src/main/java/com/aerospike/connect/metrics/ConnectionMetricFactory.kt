package com.aerospike.connect.metrics

import com.google.inject.assistedinject.Assisted

/**
 * Factory for ConnectionMetric.
 */
interface ConnectionMetricFactory {
    /**
     * Create ConnectionMetric using following parameters:
     * @param name - name of the metric
     * @param prometheusName - name of metric to write to Prometheus
     * @param prometheusLabels - labels for Prometheus
     */
    fun createConnectionMetric(
        @Assisted("name") name: String,
        @Assisted("prometheusName") prometheusName: String = name,
        @Assisted("prometheusLabels") prometheusLabels: List<Pair<String, String>> = listOf(),
    ): ConnectionMetric
}
