package com.aerospike.connect.outbound.config

import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * Where a value sent with the records (a message key, a document id, a routing value) comes from:
 * `none` sends none, `system-default` the connector's own default.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "source")
@JsonSubTypes(
    JsonSubTypes.Type(DynamicFieldSourceNone::class, name = "none"),
    JsonSubTypes.Type(DynamicFieldSourceSystemDefault::class, name = "system-default"),
)
sealed interface DynamicFieldSource

class DynamicFieldSourceNone : DynamicFieldSource {
    override fun equals(other: Any?) = other is DynamicFieldSourceNone
    override fun hashCode() = javaClass.hashCode()
    override fun toString() = "DynamicFieldSourceNone"
}

class DynamicFieldSourceSystemDefault : DynamicFieldSource {
    override fun equals(other: Any?) = other is DynamicFieldSourceSystemDefault
    override fun hashCode() = javaClass.hashCode()
    override fun toString() = "DynamicFieldSourceSystemDefault"
}

/**
 * The value this source gives for a batch item: null for `none`, [systemDefault] for `system-default`.
 */
fun DynamicFieldSource.extractValueFromDynamicFieldSource(
    @Suppress("UNUSED_PARAMETER") batchItem: BatchItem<OutboundMetadata>,
    systemDefault: () -> String?,
): String? = when (this) {
    is DynamicFieldSourceNone -> null
    is DynamicFieldSourceSystemDefault -> systemDefault()
}
