/*
 * Builds gauges that describe JVM threads: one per thread state, tagged with that state and the
 * cluster name. It also adds gauges for total, peak and daemon thread counts and for deadlocked
 * threads. Every gauge reads the thread MXBean or the deadlock detector when it is sampled, not
 * when the set is built. Each per-state gauge rescans information for all live threads on every
 * read.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Gauge
import com.codahale.metrics.Metric
import com.codahale.metrics.MetricSet
import com.codahale.metrics.jvm.ThreadDeadlockDetector
import java.lang.management.ManagementFactory
import java.lang.management.ThreadInfo
import java.lang.management.ThreadMXBean
import java.util.Collections
import java.util.HashMap
import java.util.Locale

/**
 * A set of gauges for the count of the different states of threads in the JVM.
 */
class ThreadStatesGaugeSet @JvmOverloads constructor(
    private val threads: ThreadMXBean = ManagementFactory.getThreadMXBean(),
    private val deadlockDetector: ThreadDeadlockDetector = ThreadDeadlockDetector(),
    private val clusterName: String
    ) : MetricSet {


        override fun getMetrics(): Map<String, Metric> {
            val gauges = HashMap<String, Metric>()

            // Thread.State has six values, so six state gauges are added. The state name is
            // lower-cased with the default locale for both the map key and the state tag.
            for (state in Thread.State.entries) {
                gauges[AerospikeMetricRegistry.name(state.toString().lowercase(Locale.getDefault()), "count")] =
                    AerospikeGauge(
                        true,
                        AerospikeMetricRegistry.name("jvm.threads", "count"),
                        listOf("state", "cluster_name"),
                        listOf(state.toString().lowercase(Locale.getDefault()), clusterName),
                        Level.DEBUG
                    ) { getThreadCount(state) }
            }

            gauges["total.count"] = Gauge { threads.threadCount }

            gauges["peak.count"] = Gauge { threads.peakThreadCount }

            gauges["daemon.count"] = Gauge { threads.daemonThreadCount }

            gauges["deadlock.count"] = Gauge { deadlockDetector.deadlockedThreads.size }

            // Unlike deadlock.count, this gauge returns the detector's set itself rather than its
            // size.
            gauges["deadlocks"] = Gauge<Set<String?>?> { deadlockDetector.deadlockedThreads }

            return Collections.unmodifiableMap<String, Metric>(gauges)
        }

        private fun getThreadCount(state: Thread.State): Int {
            var count = 0
            // Counting is linear in the number of threads. For example, with 200 threads, reading
            // all six state gauges performs 1,200 checks.
            for (info in this.threadInfo) {
                // entries are null for threads that ended after their ids were read
                if (info != null && info.threadState == state) {
                    count++
                }
            }
            return count
        }

        private val threadInfo: Array<ThreadInfo?>
            get() = threads.getThreadInfo(threads.allThreadIds, STACK_TRACE_DEPTH)

        companion object {
            // max stack trace depth we need info on to get thread state (we don't care about stack trace)
            private const val STACK_TRACE_DEPTH = 0
        }
    }
