package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Counter
import com.codahale.metrics.Gauge
import com.codahale.metrics.Histogram
import com.codahale.metrics.Meter
import com.codahale.metrics.MetricRegistry
import com.codahale.metrics.Timer
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Singleton

/**
 * Aerospike metric registry. In addition to default functionality associate log level with a metric.
 */
@Singleton
class AerospikeMetricRegistry() : MetricRegistry() {
    /**
     * Levels are kept beside the base registry; removing a metric through the base class leaves
     * its level here.
     */
    private val levels = ConcurrentHashMap<String, Level>()

    fun counter(name: String, level: Level): Counter {
        var result = counter(name)
        // Repeating a name returns the existing metric but overwrites its level.
        levels[name] = level
        return result
    }

    fun gauge(name: String, supplier: MetricSupplier<Gauge<Any>>, level: Level): Gauge<Any> {
        var result = gauge(name, supplier)
        levels[name] = level
        return result
    }

    fun histogram(name: String, level: Level): Histogram {
        var result = histogram(name)
        levels[name] = level
        return result
    }

    fun meter(name: String, level: Level): Meter {
        var result = meter(name)
        levels[name] = level
        return result
    }

    fun timer(name: String, level: Level): Timer {
        var result = timer(name)
        levels[name] = level
        return result
    }

    /**
     * Dynamically change log level associated with a metric.
     *
     * @param name Name of the metric
     * @param level New level
     */
    fun setLogLevel(name: String, level: Level) {
        // Only names registered with a level can change; unknown names are ignored, not added.
        if (levels.containsKey(name)) {
            levels[name] = level
        }
    }

    /**
     * Get associated log level with a metric.
     *
     * @param name Name of the metric
     * @return Level
     */
    fun getLogLevel(name: String): Level? {
        // Null when the metric was registered without a level.
        return levels[name]
    }
}
