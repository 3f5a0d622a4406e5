/*
 * A Codahale Counter that also carries AerospikeMetric export metadata. Counting uses the
 * inherited Counter state itself rather than a delegate.
 */
package com.aerospike.connect.metrics

import ch.qos.logback.classic.Level
import com.codahale.metrics.Counter

class AerospikeCounter(
    override val exportedByManageService: Boolean,
    override val prometheusMetricName: String,
    override val prometheusLabelsNames: List<String>,
    override val prometheusLabelsValues: List<String>,
    override val logLevel: Level,
) : Counter(), AerospikeMetric
