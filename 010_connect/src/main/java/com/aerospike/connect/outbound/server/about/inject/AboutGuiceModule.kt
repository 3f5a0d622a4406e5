package com.aerospike.connect.outbound.server.about.inject

import com.aerospike.connect.outbound.server.about.AboutServer
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.Singleton

/**
 * Create an [AboutServer] instance with name and version values copied from System properties.
 */
class AboutGuiceModule : AbstractModule() {
    /**
     * Get the server name and version.
     *
     * Use system properties if they are set, else default values.
     */
    @Provides
    @Singleton
    fun aboutServer(): AboutServer {
        // An unset property yields null and the default; an empty value is kept, not replaced.
        // Read once, as this provider is a singleton.
        val name = System.getProperty(AboutServer.PRODUCT_NAME_PROPERTY) ?: "Aerospike Connect"
        val version = System.getProperty(AboutServer.PRODUCT_VERSION_PROPERTY) ?: "N/A"

        return AboutServer(name, version)
    }
}
