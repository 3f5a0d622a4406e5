/*
 * Attaches a ticker group and priority to any metric through a side table, with registry helpers
 * that fetch or create a metric and tag it in one call.
 */
package com.aerospike.connect.metrics

import com.codahale.metrics.Counter
import com.codahale.metrics.Histogram
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.Timer
import java.util.WeakHashMap

/**
 * A metric never tagged reads as an empty group with priority 0.
 */
var Metric.tickerPriority: TickerPriority
    get() = metricPriorities[this] ?: TickerPriority("", 0)
    set(value) {
        metricPriorities[this] = value
    }

/**
 * Calling again with an existing name returns the same histogram and overwrites its priority; the
 * counter and timer helpers below do the same.
 */
fun MetricRegistry.histogram(name: String, tickerGroup: String, tickerPriority: Int): Histogram =
    histogram(name).apply { this.tickerPriority = TickerPriority(tickerGroup, tickerPriority) }

fun MetricRegistry.counter(name: String, tickerGroup: String, tickerPriority: Int): Counter =
    counter(name).apply { this.tickerPriority = TickerPriority(tickerGroup, tickerPriority) }

fun MetricRegistry.timer(name: String, tickerGroup: String, tickerPriority: Int): Timer =
    timer(name).apply { this.tickerPriority = TickerPriority(tickerGroup, tickerPriority) }

/**
 * Weak keys let the table drop entries once a metric is no longer referenced elsewhere.
 */
private val metricPriorities = WeakHashMap<Metric, TickerPriority>()
