package com.aerospike.connect.outbound.server.about

/**
 * Information about the server.
 */
data class AboutServer(
    val name: String,
    val version: String,
) {
    /**
     * Both keys are read once by the singleton provider in AboutGuiceModule.
     */
    companion object {
        /**
         * The name can be overridden with this System property.
         */
        const val PRODUCT_NAME_PROPERTY = "connect.product.name"

        /**
         * The version can be overridden with this System property.
         */
        const val PRODUCT_VERSION_PROPERTY = "connect.product.version"
    }
}
