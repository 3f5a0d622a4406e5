/*
 * Holds a server's name and version, with constant property keys for the product name and version.
 */
package com.aerospike.connect.outbound.server.about

data class AboutServer(val name: String, val version: String) {

    companion object {
        const val PRODUCT_NAME_PROPERTY = "connect.product.name"
        const val PRODUCT_VERSION_PROPERTY = "connect.product.version"
    }
}
