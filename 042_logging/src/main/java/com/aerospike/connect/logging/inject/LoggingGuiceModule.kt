/*
 * Sets up logging for a Guice injector: it builds one LoggingConfigurator from the given config
 * and default levels and binds that instance, and it provides the AboutConnector object as a
 * singleton.
 */
package com.aerospike.connect.logging.inject

import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.logging.LoggingConfigurator
import com.google.inject.AbstractModule
import com.google.inject.Provides
import jakarta.inject.Singleton

class LoggingGuiceModule(
    private val loggingConfig: LoggingConfig,
    private val customDefaultLevels: Map<String, String> = emptyMap(),
) : AbstractModule() {
    override fun configure() {
        // Built when Guice calls configure, and bound with toInstance, so every injection point
        // gets this same instance.
        val loggingConfigurator = LoggingConfigurator(loggingConfig, customDefaultLevels)
        bind(LoggingConfigurator::class.java).toInstance(loggingConfigurator)
    }

    @Provides
    @Singleton
    fun aboutConnector(): AboutConnector = AboutConnector
}
