/*
 * Resolves the connector name and version from JVM system properties, falling back to fixed
 * defaults when unset.
 */
package com.aerospike.connect.logging

object AboutConnector {
    const val PRODUCT_NAME_PROPERTY = "connect.product.name"
    const val PRODUCT_VERSION_PROPERTY = "connect.product.version"

    val name = System.getProperty(PRODUCT_NAME_PROPERTY) ?: "aerospike-connect"
    val version = System.getProperty(PRODUCT_VERSION_PROPERTY) ?: "N/A"
}
