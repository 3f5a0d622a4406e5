/*
 * Reads the connector version from a properties resource once, when the companion is initialised.
 * If loading fails, it logs a warning and keeps "unknown".
 */
package com.aerospike.connect.kafka.inbound

import com.aerospike.connect.logging.KotlinLogging
import java.util.Properties

class Version {
    companion object {
        private val log = KotlinLogging.logger { }
        val version = version()

        private fun version(): String {
            val versionKey = "version"
            val versionKeyUnknown = "unknown"
            val propertiesFile = "/kafka-connect-aerospike-version.properties"
            var version = versionKeyUnknown

            try {
                val props = Properties()
                // A missing resource yields a null stream, so load throws and the catch below
                // keeps the fallback.
                props.load(Version::class.java.getResourceAsStream(propertiesFile))
                version = props.getProperty(versionKey, version).trim()
            } catch (e: Exception) {
                log.warn(e) { "Error while loading version" }
            }

            return version
        }
    }
}
