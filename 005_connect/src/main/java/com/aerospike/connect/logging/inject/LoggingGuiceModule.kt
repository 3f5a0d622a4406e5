/*
 * Guice module that builds one LoggingConfigurator from the logging config and optional default
 * levels, and binds it when the injector is created.
 */
package com.aerospike.connect.logging.inject

import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.logging.LoggingConfigurator
import com.google.inject.AbstractModule

/**
 * Provide binding for logging configurator
 */
class LoggingGuiceModule(private val loggingConfig: LoggingConfig,
                         private val customDefaultLevels: Map<String, String> = mapOf()) : AbstractModule() {
    override fun configure() {
        val loggingConfigurator = LoggingConfigurator(loggingConfig, customDefaultLevels)
        // Bound with toInstance, so every injection receives this same configurator object.
        bind(LoggingConfigurator::class.java).toInstance(loggingConfigurator)
    }
}
