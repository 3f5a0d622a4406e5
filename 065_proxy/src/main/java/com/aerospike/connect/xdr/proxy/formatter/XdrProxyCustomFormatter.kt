/*
 * Turns each XDR outbound record into the result of a configured inbound transformer. The change
 * notification is wrapped with its payload bytes and ignore codes in a
 * PayloadChangeNotificationRecord. That record goes into an InboundMessage keyed by the record
 * key, with a write policy built from the record's metadata. The injector supplies the
 * transformer, and its run is timed through the inbound metrics. The operation it returns becomes
 * either a skip record or an XdrProxyTransformOutboundRecord.
 */
package com.aerospike.connect.xdr.proxy.formatter

import com.aerospike.client.Key
import com.aerospike.client.policy.WritePolicy
import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.InboundMetrics
import com.aerospike.connect.inbound.model.InboundMessage
import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.inbound.operation.AerospikeSkipRecordOperation
import com.aerospike.connect.outbound.ChangeNotificationRecord
import com.aerospike.connect.outbound.format.Formatter
import com.aerospike.connect.outbound.format.FormatterInput
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.format.SkipOutboundRecord
import com.aerospike.connect.outbound.parser.XdrOutboundRecord
import com.aerospike.connect.xdr.proxy.config.XdrProxyConfig
import com.google.inject.Injector
import jakarta.inject.Inject

class XdrProxyCustomFormatter @Inject constructor(
    private val injector: Injector,
    private val xdrProxyConfig: XdrProxyConfig,
    private val inboundMessageTransformerConfig: InboundMessageTransformerConfig,
    private val inboundMetrics: InboundMetrics
) : Formatter<OutboundMetadata> {
    override fun format(formatterInput: FormatterInput<OutboundMetadata>): OutboundRecord<OutboundMetadata> {
        // Only XdrOutboundRecord inputs carry the payload and ignore list needed below, so any
        // other type fails the whole format call.
        if (formatterInput.formattedRecord !is XdrOutboundRecord) {
            throw Exception(
                "type mismatch, expected formattedRecord to be ${XdrOutboundRecord::class.java.name}, " +
                    "but is ${formatterInput.formattedRecord.javaClass.name}"
            )
        }

        val outboundRecord = formatterInput.formattedRecord as XdrOutboundRecord

        val changeNotificationRecord = formatterInput.record
        val writePolicy = getWritePolicy(changeNotificationRecord)
        // The payload is cast straight to a byte array, so a non-byte payload fails here with a
        // cast exception.
        val xdrPayload = outboundRecord.payload.get() as ByteArray
        // Non-Int entries are dropped and duplicates collapse, e.g. [2, "x", 2] gives {2}.
        val ignoreErrorCodes = outboundRecord.ignoreErrors.filterIsInstance<Int>().toSet()
        val payloadChangeNotificationRecord = PayloadChangeNotificationRecord(
            xdrPayload,
            changeNotificationRecord,
            ignoreErrorCodes
        )
        // The ignore codes reach the transformer on the wrapped record, while the message's own
        // ignore set and bins start empty.
        val inboundMessage: InboundMessage<Key, ChangeNotificationRecord> = InboundMessage(
            set = changeNotificationRecord.metadata.key,
            message = payloadChangeNotificationRecord,
            key = changeNotificationRecord.metadata.key,
            writePolicy = writePolicy,
            bins = mapOf(),
            ignoreErrorCodes = setOf()
        )
        // The transformer instance is requested from the injector on every call. The unchecked
        // cast relies on the class having the generic shape that
        // XdrProxyCustomTransformerConfig.validate checks.
        val transformer: InboundMessageTransformer<InboundMessage<Key, out ChangeNotificationRecord>> =
            injector.getInstance(inboundMessageTransformerConfig.inboundMessageTransformerClass)
                as InboundMessageTransformer<InboundMessage<Key, out ChangeNotificationRecord>>
        val aerospikeOperation: AerospikeRecordOperation = inboundMetrics.timeCustomMessageTransformer {
            transformer.transform(inboundMessage)
        }
        // A skip operation keeps the original media type and metadata. Any other operation is
        // wrapped with the original metadata only.
        val transformOutboundRecord = if (aerospikeOperation is AerospikeSkipRecordOperation) {
            SkipOutboundRecord(outboundRecord.mediaType, outboundRecord.metadata)
        } else {
            XdrProxyTransformOutboundRecord(aerospikeOperation, outboundRecord.metadata)
        }
        return transformOutboundRecord
    }

    /**
     * Copies the record-exists action and generation policy from the change metadata, marks the
     * write as XDR, and takes timeouts from the proxy's client config. Generation and expiration
     * are set only when the metadata holds them, otherwise WritePolicy's defaults stay.
     */
    private fun getWritePolicy(changeNotificationRecord: ChangeNotificationRecord): WritePolicy {
        val writePolicy = WritePolicy()
        writePolicy.recordExistsAction = changeNotificationRecord.metadata.recordExistsAction
        writePolicy.generationPolicy = changeNotificationRecord.metadata.generationPolicy
        writePolicy.xdr = true
        writePolicy.socketTimeout = xdrProxyConfig.aerospikeClient.socketTimeout
        writePolicy.totalTimeout = xdrProxyConfig.aerospikeClient.totalTimeout
        changeNotificationRecord.metadata.generation.ifPresent { writePolicy.generation = it }
        changeNotificationRecord.metadata.timeToLive.ifPresent { writePolicy.expiration = it }
        return writePolicy
    }
}
