/*
 * Creates wrapped loggers named either from the class around the passed lambda or from an explicit
 * string.
 */
package com.aerospike.connect.logging

object KotlinLogging {

    fun logger(func: () -> Unit): KLogger {
        return KLogger(io.github.oshai.kotlinlogging.KotlinLogging.logger(func))
    }

    fun logger(name: String): KLogger {
        return KLogger(io.github.oshai.kotlinlogging.KotlinLogging.logger(name))
    }
}
