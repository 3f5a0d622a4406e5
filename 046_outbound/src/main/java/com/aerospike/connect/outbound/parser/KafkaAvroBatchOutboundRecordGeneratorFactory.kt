/*
 * Declares an indexing operator that turns an XDR exchange dispatch config into a batch formatter
 * working on outbound metadata.
 */
package com.aerospike.connect.outbound.parser

import com.aerospike.connect.outbound.config.XdrExchangeDispatchConfig
import com.aerospike.connect.outbound.format.BatchFormatter
import com.aerospike.connect.outbound.format.OutboundMetadata

interface KafkaAvroBatchOutboundRecordGeneratorFactory {
    operator fun get(xdrExchangeDispatchConfig: XdrExchangeDispatchConfig): BatchFormatter<OutboundMetadata>
}
