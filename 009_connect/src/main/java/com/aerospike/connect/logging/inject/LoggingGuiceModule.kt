/*
 * Builds a LoggingConfigurator from the given config and custom default levels when Guice
 * configures this module, then binds it.
 */
package com.aerospike.connect.logging.inject

import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.logging.LoggingConfigurator
import com.google.inject.AbstractModule

class LoggingGuiceModule(
    private val loggingConfig: LoggingConfig,
    private val customDefaultLevels: Map<String, String> = emptyMap()
) : AbstractModule() {

    override fun configure() {
        val configurator = LoggingConfigurator(loggingConfig, customDefaultLevels)
        // toInstance makes every injection of LoggingConfigurator receive this one object.
        bind(LoggingConfigurator::class.java).toInstance(configurator)
    }
}
