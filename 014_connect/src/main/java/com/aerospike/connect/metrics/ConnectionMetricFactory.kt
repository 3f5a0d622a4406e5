package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.google.inject.assistedinject.Assisted

interface ConnectionMetricFactory {
    fun createConnectionMetric(
        @Assisted("name") name: String,
        @Assisted("prometheusName") prometheusName: String = name,
        @Assisted("prometheusLabels") prometheusLabels: List<Pair<String, String>> = listOf(),
        @Assisted("activeConnectionsLogLevel") activeConnectionsLogLevel: Level = Level.OFF,
        @Assisted("closedConnectionsLogLevel") closedConnectionsLogLevel: Level = Level.OFF
    ): ConnectionMetric
}
