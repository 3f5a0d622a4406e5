/*
 * Attaches a ticker group and priority to Dropwizard metrics through a side table keyed by metric.
 * Each registry helper fetches or creates the named metric, then overwrites its entry, so the
 * latest call for a name wins.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.Counter
import com.codahale.metrics.Histogram
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.Timer
import java.util.Collections
import java.util.WeakHashMap

/**
 * Weak keys drop an entry once its metric is no longer reachable, and the synchronized wrapper
 * allows concurrent access.
 */
private val metricPriorities: MutableMap<Metric, TickerPriority> =
    Collections.synchronizedMap(WeakHashMap<Metric, TickerPriority>())

var Metric.tickerPriority: TickerPriority
    get() {
        // A metric that was never set reads as an empty group with priority 0, and that default is
        // not stored.
        return metricPriorities[this] ?: TickerPriority("", 0)
    }
    set(value) {
        metricPriorities[this] = value
    }

fun MetricRegistry.histogram(name: String, tickerGroup: String, tickerPriority: Int): Histogram {
    val metric: Histogram = histogram(name)
    metric.tickerPriority = TickerPriority(tickerGroup, tickerPriority)
    return metric
}

fun MetricRegistry.counter(name: String, tickerGroup: String, tickerPriority: Int): Counter {
    val metric: Counter = counter(name)
    metric.tickerPriority = TickerPriority(tickerGroup, tickerPriority)
    return metric
}

fun MetricRegistry.timer(name: String, tickerGroup: String, tickerPriority: Int): Timer {
    val metric: Timer = timer(name)
    metric.tickerPriority = TickerPriority(tickerGroup, tickerPriority)
    return metric
}
