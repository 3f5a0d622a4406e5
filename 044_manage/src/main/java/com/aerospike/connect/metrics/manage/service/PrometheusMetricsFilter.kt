/*
 * Hook that lets an optionally bound implementation narrow the streamed families according to a
 * named Filter.
 */
package com.aerospike.connect.metrics.manage.service

import io.prometheus.client.Collector
import java.util.Enumeration

fun interface PrometheusMetricsFilter {
  fun filterMetrics(filter: Filter, metrics: Enumeration<Collector.MetricFamilySamples>): Enumeration<Collector.MetricFamilySamples>

  data class Filter(val name: String? = null)
}
