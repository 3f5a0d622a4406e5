/*
 * The metadata every Aerospike metric wrapper exposes: an export flag, a Prometheus name and
 * labels, and a log level.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level

interface AerospikeMetric {

    val exportedByManageService: Boolean
    val prometheusMetricName: String
    val prometheusLabelsNames: List<String>
    val prometheusLabelsValues: List<String>
    val logLevel: Level

}
