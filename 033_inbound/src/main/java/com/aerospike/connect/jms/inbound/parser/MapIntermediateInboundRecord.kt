/*
 * Adapts either a plain map or a JMS message to the intermediate record interface, exposing
 * entries as value fields and never a key.
 */
package com.aerospike.connect.jms.inbound.parser

import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import javax.jms.MapMessage
import javax.jms.Message

class MapIntermediateInboundRecord(override val value: Any?) : IntermediateInboundRecord {
    /**
     * Key lookups return null and key iteration visits nothing.
     */
    override val key: Any? = null

    override fun getKeyField(fieldName: String?): Any? = null

    /**
     * For any other value type, lookups yield null rather than failing.
     */
    override fun getValueField(fieldName: String?) = when (value) {
        is MapMessage -> value.getObject(fieldName)
        is Map<*, *> -> value[fieldName]
        else -> null
    }

    override fun iterateKeyFields(processField: (Any?, Any?) -> Unit) {
        // Do nothing.
    }

    override fun iterateValueFields(processField: (Any?, Any?) -> Unit) {
        when (value) {
            is MapMessage -> {
                val mapNames = value.mapNames
                while (mapNames.hasMoreElements()) {
                    val name = mapNames.nextElement().toString()
                    processField(name, value.getObject(name))
                }
            }
            is Message -> {
                val propertyNames = value.propertyNames
                while (propertyNames.hasMoreElements()) {
                    val property = propertyNames.nextElement().toString()
                    processField(property, value.getObjectProperty(property))
                }
            }
            is Map<*, *> -> {
                value.forEach { (k, v) -> processField(k, v) }
            }
        }
    }
}
