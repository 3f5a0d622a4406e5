/*
 * Holds JMS provider settings bound from JSON, with defaults of one attempt, one connection, one
 * session per connection and 1000 for both creation timeouts. Provider properties come from inline
 * config, also accepted under the name properties, and from an imported file. Both are merged
 * lazily into configuration. The constructor does no range checks, so validate has to run after
 * binding.
 */
package com.aerospike.connect.jms.config

import com.fasterxml.jackson.annotation.JsonAlias
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import kotlin.LazyThreadSafetyMode

data class JmsProviderConfig(
    @JsonProperty(required = true) val factory: String,
    @JsonDeserialize(using = JmsSpecDeserializer::class) val spec: JmsSpec = JmsSpec.JMS_1,
    val credentials: JmsCredentials? = null,
    @JsonProperty(value = "jndi-cf-name") val jndiFactoryName: String? = null,
    @JsonProperty(value = "max-attempts") val maxAttempts: Int = 1,
    @JsonProperty(value = "max-connections") val maxConnections: Int = 1,
    @JsonProperty(value = "max-sessions-per-connection") val maxSessionsPerConnection: Int = 1,
    @JsonProperty(value = "connection-create-timeout") val connectionCreationTimeout: Long = 1000,
    @JsonProperty(value = "session-create-timeout") val sessionCreationTimeout: Long = 1000,
    @JsonProperty(value = "config") @JsonAlias("properties") private val inlineConfiguration: Map<String, Any> = emptyMap(),
    @JsonProperty(value = "import-config-file")
    @JsonDeserialize(using = ImportConfigurationFileDeserializer::class)
    private val importedConfiguration: Map<String, Any> = emptyMap()
) {
    // Imported entries take precedence over inline ones.
    val configuration by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        mutableMapOf<String, Any>().apply {
            putAll(inlineConfiguration)
            // Putting imported entries second lets them overwrite inline keys: inline {a=1, b=2}
            // with imported {b=3} gives {a=1, b=3}.
            putAll(importedConfiguration)
        }
    }

    val maxTotalSessions by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
        // For example, 2 connections with 4 sessions each gives 8.
        maxConnections * maxSessionsPerConnection
    }

    @Throws(Exception::class)
    fun validate() {
        if (maxAttempts < 1) throw Exception("maximum attempts should be >= 1 - current value $maxAttempts")
        if (maxConnections < 1) throw Exception("maximum connections should be >= 1 - current value $maxConnections")
        if (maxSessionsPerConnection < 1) throw Exception("maximum sessions per connection should be >= 1 - current value $maxSessionsPerConnection")
        // Nested credentials are checked only when they are present.
        if (credentials != null) credentials.validate()
    }
}
