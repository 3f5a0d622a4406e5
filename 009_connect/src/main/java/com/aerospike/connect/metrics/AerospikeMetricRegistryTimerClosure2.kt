/*
 * Supplies a new, separate Timer each time a registry asks for one.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.Timer

internal object AerospikeMetricRegistryTimerClosure2 : MetricRegistry.MetricSupplier<Timer> {
    override fun newMetric() = Timer()
}
