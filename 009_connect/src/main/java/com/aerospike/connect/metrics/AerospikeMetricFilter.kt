/*
 * A metric filter that matches any metric that isn't an AerospikeMetric. An AerospikeMetric
 * matches only when its exportedByManageService flag is true.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.Metric
import com.codahale.metrics.MetricFilter
import javax.inject.Singleton

@Singleton
class AerospikeMetricFilter : MetricFilter {

    override fun matches(name: String?, metric: Metric?): Boolean {
        if (metric is AerospikeMetric) {
            return metric.exportedByManageService
        }
        // A null metric also reaches here and matches.
        return true
    }

}
