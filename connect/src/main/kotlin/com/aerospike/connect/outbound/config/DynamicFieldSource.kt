package com.aerospike.connect.outbound.config

import com.aerospike.connect.data.Key
import com.aerospike.connect.outbound.format.BatchItem
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo
import java.util.Base64

/**
 * Where a value sent with the records (a message key, a document id, a routing value) comes from:
 * `none` sends none, `system-default` the connector's own default, `digest` the record's digest and `user-key`
 * the record's user key.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "source")
@JsonSubTypes(
    JsonSubTypes.Type(DynamicFieldSourceNone::class, name = "none"),
    JsonSubTypes.Type(DynamicFieldSourceSystemDefault::class, name = "system-default"),
    JsonSubTypes.Type(DynamicFieldSourceDigest::class, name = "digest"),
    JsonSubTypes.Type(DynamicFieldSourceUserKey::class, name = "user-key"),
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

class DynamicFieldSourceDigest : DynamicFieldSource {
    override fun equals(other: Any?) = other is DynamicFieldSourceDigest
    override fun hashCode() = javaClass.hashCode()
    override fun toString() = "DynamicFieldSourceDigest"
}

class DynamicFieldSourceUserKey : DynamicFieldSource {
    override fun equals(other: Any?) = other is DynamicFieldSourceUserKey
    override fun hashCode() = javaClass.hashCode()
    override fun toString() = "DynamicFieldSourceUserKey"
}

/**
 * The value this source gives for a batch item: null for `none`, [systemDefault] for `system-default`, the
 * Base64 digest or the user key (as text) of the item's record.
 */
fun DynamicFieldSource.extractValueFromDynamicFieldSource(
    batchItem: BatchItem<OutboundMetadata>,
    systemDefault: () -> String?,
): String? = when (this) {
    is DynamicFieldSourceNone -> null
    is DynamicFieldSourceSystemDefault -> systemDefault()
    is DynamicFieldSourceDigest -> Base64.getEncoder().encodeToString(batchItem.record.metadata.key.digest)
    is DynamicFieldSourceUserKey -> batchItem.record.metadata.key.userKey?.toString()
}

/**
 * The key a record is formatted with (the destination item key of its metadata) for this source: the inbuilt
 * format's [formattedKey] when unset or `system-default`, none for `none`, else the record's digest or user key.
 */
fun DynamicFieldSource?.destinationItemKey(key: Key, formattedKey: () -> ByteArray?): Any? = when (this) {
    null, is DynamicFieldSourceSystemDefault -> formattedKey()
    is DynamicFieldSourceNone -> null
    is DynamicFieldSourceDigest -> key.digest
    is DynamicFieldSourceUserKey -> key.toAerospikeKey().userKey
}
