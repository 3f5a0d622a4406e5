package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.batching.BatchingConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig

/**
 * A connector's defaults for its dispatch configurations, and the handler of the configuration properties
 * only it knows (its connector specific properties). A connector sets it before its configuration is read.
 */
interface DefaultXdrExchangeProcessingConfigInitializer {
    val defaultMessageFormat: OutboundMessageFormatConfig?
    val defaultBatching: BatchingConfig?
    val defaultDestinationIdSource: DynamicFieldSource?

    fun getDefaultConnectorSpecificProps(dispatchConfig: DefaultXdrExchangeDispatchConfig): Map<String, Any>

    /** Turns the value of a property the configuration classes do not know into the connector's own. */
    fun getUnknownPropertiesHandler(): (name: String, value: Any?) -> Any?

    fun validateConnectorSpecificProps(xdrExchangeDispatchConfig: XdrExchangeDispatchConfig)

    companion object {
        @Volatile
        private var initializer: DefaultXdrExchangeProcessingConfigInitializer? = null

        val defaultInitializer: DefaultXdrExchangeProcessingConfigInitializer?
            get() = initializer

        fun setDefaultInitializer(defaultInitializer: DefaultXdrExchangeProcessingConfigInitializer?) {
            initializer = defaultInitializer
        }
    }
}
