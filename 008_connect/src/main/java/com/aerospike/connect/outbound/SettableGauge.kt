package com.aerospike.connect.outbound

import com.codahale.metrics.Gauge

/**
 * Gauge value that can be set externally.
 *
 */
interface SettableGauge<T> : Gauge<T> {
    /**
     * Sets the value of the gauge.
     */
    fun setValue(value: T)
}
