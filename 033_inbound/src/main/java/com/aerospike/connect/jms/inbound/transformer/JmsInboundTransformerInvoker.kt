/*
 * Lets the shared transformer invoker process JMS messages. It routes every message through the
 * injected parser to build the intermediate record, accepts any message regardless of key type,
 * and counts a custom transformer's row type as compatible when a Message can be assigned to it.
 */
package com.aerospike.connect.jms.inbound.transformer

import com.aerospike.connect.inbound.InboundMetrics
import com.aerospike.connect.inbound.converter.AerospikeRecordConverter
import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import com.aerospike.connect.inbound.transformer.AbstractInboundTransformerInvoker
import com.aerospike.connect.jms.inbound.parser.JmsMessageParser

import jakarta.inject.Inject
import jakarta.inject.Singleton

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import javax.jms.Message

@Singleton
class JmsInboundTransformerInvoker @Inject constructor(
    private val jmsMessageParser: JmsMessageParser,
    aerospikeRecordConverter: AerospikeRecordConverter,
    inboundMetrics: InboundMetrics
) : AbstractInboundTransformerInvoker(aerospikeRecordConverter, inboundMetrics) {
    override fun <T> getIntermediateInboundRecord(message: T): IntermediateInboundRecord {
        // The generic message is cast unchecked, so a non-Message argument fails here with
        // ClassCastException.
        return jmsMessageParser.parse(message as Message)
    }

    /**
     * The parameterized type is ignored, so no message is rejected at this stage.
     */
    override fun <T> isKeyCompatible(typeParam: ParameterizedType, message: T): Boolean {
        //Guarantee Acceptance of any type of message, if it is found it will be parsed appropriately.
        return true
    }

    override fun isRowTypeCustomTransformer(type: Type): Boolean {
        // Checks that Message is assignable to the type. Object or Message passes, while a
        // narrower type such as TextMessage fails, because not every Message is one.
        return type is Class<*> && type.isAssignableFrom(Message::class.java)
    }
}
