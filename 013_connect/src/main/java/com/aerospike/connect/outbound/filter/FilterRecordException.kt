/*
 * An exception type with no message, cause or fields.
 */
package com.aerospike.connect.outbound.filter

class FilterRecordException : Exception()
