/*
 * Selects metrics for reporting. Aerospike wrappers pass only when exportedByManageService is
 * true, and any other metric always passes.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.Metric
import com.codahale.metrics.MetricFilter
import jakarta.inject.Singleton

@Singleton
class AerospikeMetricFilter : MetricFilter {
    override fun matches(name: String?, metric: Metric?): Boolean {
        return if (metric is AerospikeMetric) {
            metric.exportedByManageService
        } else {
            true
        }
    }
}
