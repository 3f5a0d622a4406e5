/*
 * Attaches a ticker group and priority to any Metric through a synchronized weak side table, and
 * adds registry helpers that fetch or create a metric by name and tag it. Weak keys let entries
 * disappear once a metric is garbage collected, and an untagged metric reads a default
 * TickerPriority with priority 0.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.Counter
import com.codahale.metrics.Histogram
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.Timer
import java.util.Collections
import java.util.WeakHashMap

private val metricPriorities: MutableMap<Metric, TickerPriority> =
    Collections.synchronizedMap(WeakHashMap<Metric, TickerPriority>())

var Metric.tickerPriority: TickerPriority
    get() = metricPriorities[this] ?: TickerPriority("", 0)
    set(value) {
        metricPriorities[this] = value
    }

/**
 * Calling again with an existing name returns that same histogram and overwrites its priority.
 */
fun MetricRegistry.histogram(name: String, tickerGroup: String, tickerPriority: Int): Histogram {
    val histogram = histogram(name)
    histogram.tickerPriority = TickerPriority(tickerGroup, tickerPriority)

    return histogram
}

fun MetricRegistry.counter(name: String, tickerGroup: String, tickerPriority: Int): Counter {
    val counter = counter(name)
    counter.tickerPriority = TickerPriority(tickerGroup, tickerPriority)

    return counter
}

fun MetricRegistry.timer(name: String, tickerGroup: String, tickerPriority: Int): Timer {
    val timer = timer(name)
    timer.tickerPriority = TickerPriority(tickerGroup, tickerPriority)

    return timer
}
