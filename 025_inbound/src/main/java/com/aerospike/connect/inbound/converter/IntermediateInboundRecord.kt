/*
 * Gives the converter one view of an inbound message as a key and a value, whose named fields can
 * be looked up or iterated.
 */
package com.aerospike.connect.inbound.converter

interface IntermediateInboundRecord {
    val key: Any?
    val value: Any?

    fun getKeyField(fieldName: String?): Any?
    fun getValueField(fieldName: String?): Any?

    fun iterateKeyFields(processField: (fieldKey: Any?, fieldValue: Any?) -> Unit)
    fun iterateValueFields(processField: (fieldKey: Any?, fieldValue: Any?) -> Unit)
}
