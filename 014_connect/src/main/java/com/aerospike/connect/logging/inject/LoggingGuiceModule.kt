/*
 * Guice module that binds a single LoggingConfigurator, built from the given config and level
 * overrides, as a fixed instance, and provides the AboutConnector object as a singleton.
 */
package com.aerospike.connect.logging.inject

import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.logging.LoggingConfigurator
import com.google.inject.AbstractModule
import com.google.inject.Provides
import javax.inject.Singleton

class LoggingGuiceModule(private val loggingConfig: LoggingConfig,
                         private val customDefaultLevels: Map<String, String> = emptyMap()): AbstractModule() {
    override fun configure() {
        val loggingInitializer = LoggingConfigurator(loggingConfig, customDefaultLevels)
        // Binding with toInstance means every injection receives this same configurator.
        this.bind(LoggingConfigurator::class.java).toInstance(loggingInitializer)
    }

    @Provides
    @Singleton
    fun aboutConnector(): AboutConnector {
        return AboutConnector
    }
}
