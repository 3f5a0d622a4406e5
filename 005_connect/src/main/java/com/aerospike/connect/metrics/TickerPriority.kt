/*
 * Pairs a group name with an integer priority, with data-class value equality.
 */
package com.aerospike.connect.metrics

data class TickerPriority(val group: String, val priority: Int) {
}
