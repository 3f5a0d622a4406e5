/*
 * Builds the connector's metric registries and binds them for injection with Guice. configure
 * creates the main registry, fills it with JVM gauge sets through registerJVMMetrics, and binds
 * that instance with no qualifier. A second registry for the same cluster, which gets no JVM sets
 * here, is bound under the error-registry name, and the ticker interval is bound as a named Int.
 * The JVM sets are registered before binding, so anything injected with the main registry finds
 * them already present.
 */
package com.aerospike.connect.metrics.inject

import ch.qos.logback.classic.Level
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.metrics.ConnectionMetricFactory
import com.aerospike.connect.metrics.FileDescriptorGaugeSet
import com.aerospike.connect.metrics.GarbageCollectorMetricSet
import com.aerospike.connect.metrics.OperatingSystemGaugeSet
import com.aerospike.connect.metrics.ThreadStatesGaugeSet
import com.codahale.metrics.jvm.BufferPoolMetricSet
import com.codahale.metrics.jvm.ClassLoadingGaugeSet
import com.codahale.metrics.jvm.JvmAttributeGaugeSet
import com.codahale.metrics.jvm.MemoryUsageGaugeSet
import com.google.inject.AbstractModule
import com.google.inject.assistedinject.FactoryModuleBuilder
import com.google.inject.name.Names
import java.lang.management.ManagementFactory

class MetricsGuiceModule(
    private val tickerIntervalSeconds: Int,
    private val clusterName: String
) : AbstractModule() {
    companion object {
        const val ERROR_METRICS_REGISTRY_ANNOTATION =
            "com.aerospike.connect.metrics.inject.MetricsGuiceModule.errorRegistry"
        const val TICKER_INTERVAL_ANNOTATION =
            "com.aerospike.connect.metrics.inject.TickerInterval"
    }

    override fun configure() {
        val metricRegistry = AerospikeMetricRegistry(clusterName)
        registerJVMMetrics(metricRegistry)

        bind(AerospikeMetricRegistry::class.java)
            .toInstance(metricRegistry)
        // Same type as the binding above but keyed by a name, so Guice keeps the two registries
        // apart.
        bind(AerospikeMetricRegistry::class.java)
            .annotatedWith(Names.named(ERROR_METRICS_REGISTRY_ANNOTATION))
            .toInstance(AerospikeMetricRegistry(clusterName))
        bind(Int::class.java)
            .annotatedWith(Names.named(TICKER_INTERVAL_ANNOTATION))
            .toInstance(tickerIntervalSeconds)

        // Guice generates the ConnectionMetricFactory implementation at injector creation, so no
        // hand-written factory class is bound.
        install(
            FactoryModuleBuilder()
                .build(ConnectionMetricFactory::class.java)
        )
    }

    private fun registerJVMMetrics(
        metricRegistry: AerospikeMetricRegistry
    ) {
        // Only these ten names map to INFO; no jvm.classloader or jvm.gc name is listed, so those
        // have no entry in the map.
        val metricNameToLogLevel = listOf(
            "jvm.attribute.uptime",
            "jvm.buffers.direct.count",
            "jvm.buffers.direct.used",
            "jvm.files.open",
            "jvm.memory.heap.max",
            "jvm.memory.heap.used",
            "jvm.memory.total.used",
            "jvm.os.processCpuLoad",
            "jvm.os.systemCpuLoad",
            "jvm.threads.total.count",
        ).associateWith {
            Level.INFO
        }
        metricRegistry
            .register(
                "jvm.attribute",
                JvmAttributeGaugeSet(),
                metricNameToLogLevel
            )
        // Reads the direct and mapped buffer pools through the platform MBean server.
        metricRegistry.register(
            "jvm.buffers",
            BufferPoolMetricSet(ManagementFactory.getPlatformMBeanServer()),
            metricNameToLogLevel
        )
        metricRegistry
            .register(
                "jvm.classloader",
                ClassLoadingGaugeSet(),
                metricNameToLogLevel
            )
        metricRegistry
            .register(
                "jvm.files",
                FileDescriptorGaugeSet(),
                metricNameToLogLevel
            )
        // The GC and thread sets also receive the cluster name, unlike the other sets.
        metricRegistry
            .register(
                "jvm.gc",
                GarbageCollectorMetricSet(clusterName = clusterName),
                metricNameToLogLevel
            )
        metricRegistry
            .register(
                "jvm.memory",
                MemoryUsageGaugeSet(),
                metricNameToLogLevel
            )
        metricRegistry
            .register(
                "jvm.threads",
                ThreadStatesGaugeSet(clusterName = clusterName),
                metricNameToLogLevel
            )
        metricRegistry
            .register(
                "jvm.os",
                OperatingSystemGaugeSet(),
                metricNameToLogLevel
            )
    }
}
