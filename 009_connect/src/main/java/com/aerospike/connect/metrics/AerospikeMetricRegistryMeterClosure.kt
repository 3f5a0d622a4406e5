/*
 * Supplies a new, separate Meter each time a registry asks for one.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.Meter
import com.codahale.metrics.MetricRegistry

internal object AerospikeMetricRegistryMeterClosure : MetricRegistry.MetricSupplier<Meter> {
    override fun newMetric() = Meter()
}
