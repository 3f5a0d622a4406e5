/*
 * Attaches a ticker group and priority to Codahale metrics through a weak side map, and adds
 * registry helpers that fetch or create a metric and tag it in one call.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.Counter
import com.codahale.metrics.Histogram
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.Timer
import java.util.WeakHashMap

// Weak keys so that priorities don't keep removed metrics alive.
private val metricPriorities = WeakHashMap<Metric, TickerPriority>()

var Metric.tickerPriority: TickerPriority
    get() = metricPriorities[this] ?: TickerPriority("", 0)
    set(value) {
        metricPriorities[this] = value
    }

fun MetricRegistry.histogram(name: String, tickerGroup: String, tickerPriority: Int): Histogram {
    // The registry returns the existing histogram for a repeated name, so a second call replaces
    // its earlier priority.
    val histogram = this.histogram(name)
    histogram.tickerPriority = TickerPriority(tickerGroup, tickerPriority)
    return histogram
}

fun MetricRegistry.counter(name: String, tickerGroup: String, tickerPriority: Int): Counter {
    val counter = this.counter(name)
    counter.tickerPriority = TickerPriority(tickerGroup, tickerPriority)
    return counter
}

fun MetricRegistry.timer(name: String, tickerGroup: String, tickerPriority: Int): Timer {
    val timer = this.timer(name)
    timer.tickerPriority = TickerPriority(tickerGroup, tickerPriority)
    return timer
}
