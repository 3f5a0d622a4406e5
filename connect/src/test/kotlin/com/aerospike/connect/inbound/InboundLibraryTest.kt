/*
 * Builds one Guice injector from InboundModule, AerospikeGuiceModule and MetricsGuiceModule over
 * four topics parsed from YAML. It then pushes map messages through process, which works as a
 * connector does: find the topic's own injector, transform the message with the bound invoker, and
 * execute the resulting operation with AerospikeService. Results are read back with
 * AerospikeReader. The classes after the test let plain maps act as messages: a record wrapper
 * exposes their entries to the converter, a default transformer applies the topic's mapping, and a
 * custom transformer for counts reads a record before it writes.
 */
package com.aerospike.connect.inbound

import com.aerospike.client.Bin
import com.aerospike.client.Key
import com.aerospike.client.Operation
import com.aerospike.client.Value
import com.aerospike.connect.aerospike.config.AerospikeClientConfig
import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.aerospike.config.AerospikeWriteOperationConfig
import com.aerospike.connect.inbound.aerospike.AerospikeService
import com.aerospike.connect.inbound.aerospike.exception.ConvertToAerospikeException
import com.aerospike.connect.inbound.config.InboundSourceConfig
import com.aerospike.connect.inbound.config.RecordMappingConfig
import com.aerospike.connect.inbound.config.SourceInfo
import com.aerospike.connect.inbound.config.SourceType
import com.aerospike.connect.inbound.converter.AerospikeRecordConverter
import com.aerospike.connect.inbound.converter.IntermediateInboundRecord
import com.aerospike.connect.inbound.exception.SkipMessageException
import com.aerospike.connect.inbound.model.InboundMessage
import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig
import com.aerospike.connect.inbound.operation.AerospikeCompositeRecordOperation
import com.aerospike.connect.inbound.operation.AerospikeOperateOperation
import com.aerospike.connect.inbound.operation.AerospikePutOperation
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.inbound.operation.AerospikeSkipRecordOperation
import com.aerospike.connect.inbound.transformer.AbstractInboundDefaultMessageTransformer
import com.aerospike.connect.inbound.transformer.AbstractInboundTransformerInvoker
import com.aerospike.connect.inject.AerospikeGuiceModule
import com.aerospike.connect.metrics.inject.MetricsGuiceModule
import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory
import com.fasterxml.jackson.module.kotlin.KotlinModule
import com.fasterxml.jackson.module.kotlin.readValue
import com.google.inject.AbstractModule
import com.google.inject.Guice
import com.google.inject.Injector
import com.google.inject.TypeLiteral
import jakarta.inject.Inject
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * The inbound library as a connector joins it: InboundModule with a source's invoker and default transformer,
 * the mapping rules of each topic, and AerospikeService writing to the Aerospike stand-in. The messages of
 * this test source are maps: `key` is the message key, every entry a value field.
 */
class InboundLibraryTest {
    /**
     * KotlinModule lets Jackson build MapSourceConfig through its constructor, so fields missing
     * from the YAML take the constructor defaults.
     */
    private val yaml = ObjectMapper(YAMLFactory()).registerModule(KotlinModule.Builder().build())
    private val clientConfig: AerospikeClientConfig =
        yaml.readValue("seeds:\n  - localhost:\n      port: 3000\n", AerospikeClientConfig::class.java)
    /**
     * users writes create-only and ignores code 5, so a second write of the same key keeps the
     * first bins. notes takes its namespace from field ns, its user key from the message key and
     * one field as a single bin. gone deletes durably. counts runs CountingTransformer with
     * composite operations allowed.
     */
    private val topics: Map<String, MapSourceConfig> = yaml.readValue(
        """
        users:
          mapping:
            namespace: { mode: static, value: test }
            set: { mode: dynamic, source: value-field, field-name: kind }
            key-field: { source: value-field, field-name: id }
            ttl: { mode: dynamic, source: value-field, field-name: ttl }
            bins:
              type: multi-bins
              map:
                name: { source: value-field, field-name: name }
                age: { source: value-field, field-name: age }
          aerospike-operation: { type: write, record-exists-action: create-only, ignore-error-codes: [5] }
        notes:
          mapping:
            namespace: { mode: dynamic, source: value-field, field-name: ns }
            key-field: { source: key }
            bins: { type: single-bin, source: value-field, field-name: text }
        gone:
          mapping:
            namespace: { mode: static, value: test }
            set: { mode: static, value: people }
            key-field: { source: value-field, field-name: id }
          aerospike-operation: { type: delete, durable-delete: true }
        counts:
          mapping:
            namespace: { mode: static, value: test }
            set: { mode: static, value: counts }
            key-field: { source: value-field, field-name: id }
            bins: { type: multi-bins, all-value-fields: true }
          message-transformer:
            class: ${CountingTransformer::class.java.name}
            unsafe-composite-record-operation: true
        """.trimIndent(),
    )

    /**
     * Every topic is validated before the injector exists, so a bad topic fails construction of
     * the test class.
     */
    private val injector: Injector = run {
        topics.values.forEach { it.validate() }
        // Each topic name becomes a TOPIC SourceInfo, and every source gets the same module, which
        // binds MapTransformerInvoker as the invoker.
        val sources = topics.mapKeys { SourceInfo(SourceType.TOPIC, it.key) }
        val invoker = object : AbstractModule() {
            override fun configure() {
                bind(AbstractInboundTransformerInvoker::class.java).to(MapTransformerInvoker::class.java)
            }
        }
        Guice.createInjector(
            InboundModule(topics.keys.toList(), sources, sources.mapValues { listOf(invoker) }),
            AerospikeGuiceModule(clientConfig),
            MetricsGuiceModule(10, "inbound-test"),
        )
    }
    private val reader = injector.getInstance(AerospikeReader::class.java)

    /** What a connector does with one message of the topic: transform it, then execute the operation. */
    private fun process(topic: String, message: Map<String, Any?>) = runBlocking {
        // InboundModule binds a map from SourceInfo to each source's injector.
        // JvmSuppressWildcards keeps the type literal's value type as plain Injector so the lookup
        // matches the binding. getValue throws for a topic with no entry.
        val sourceInjector = injector.getInstance(
            com.google.inject.Key.get(object : TypeLiteral<Map<SourceInfo, @JvmSuppressWildcards Injector>>() {}),
        ).getValue(SourceInfo(SourceType.TOPIC, topic))
        val config = sourceInjector.getInstance(InboundSourceConfig::class.java)
        // The two numbers are the same ones MapDefaultTransformer passes when it applies the
        // mapping.
        val operation = sourceInjector.getInstance(AbstractInboundTransformerInvoker::class.java).applyTransform(
            sourceInjector.getInstance(InboundMessageTransformer::class.java), message,
            config.mapping, config.aerospikeOperation, 1000, 2000,
        )
        // Exceptions from the transform or the execute leave runBlocking unchanged, which lets the
        // assertFailsWith calls below catch them.
        sourceInjector.getInstance(AerospikeService::class.java).execute(operation)
    }

    @Test
    fun `mapping rules choose key, namespace, set, bins, TTL and the operation`() {
        // Static namespace, dynamic set and TTL, multi bins; create-only with KEY_EXISTS ignored.
        process("users", mapOf("id" to "u1", "kind" to "people", "name" to "Ann", "age" to 42, "ttl" to 3600))
        // The same key is written again create-only; the error is ignored, so the first message's
        // bins stay.
        process("users", mapOf("id" to "u1", "kind" to "people", "name" to "Bo", "age" to 7, "ttl" to 3600))
        val user = reader.get(null, Key("test", "people", Value.get("u1")))!!
        assertEquals(mapOf<String, Any?>("name" to "Ann", "age" to 42L), user.bins)
        assertTrue(user.expiration > 0)
        // A TTL string may carry a fraction before its unit; -1.0 stays -1, never expires.
        process("users", mapOf("id" to "u2", "kind" to "people", "name" to "Di", "age" to 1, "ttl" to "1.5h"))
        process("users", mapOf("id" to "u3", "kind" to "people", "name" to "Ed", "age" to 2, "ttl" to "-1.0"))
        // The TTLs are 3600 s for u1 and 1.5 h = 5400 s for u2, so the expirations differ by 1800.
        // The extra second allows for time passing between the writes.
        val later = reader.get(null, Key("test", "people", Value.get("u2")))!!.expiration - user.expiration
        assertTrue(later in 1800..1801, "$later")
        // A TTL of -1 reads back as expiration 0.
        assertEquals(0, reader.get(null, Key("test", "people", Value.get("u3")))!!.expiration)

        // Dynamic namespace, the message key as user key, one field to the single bin.
        process("notes", mapOf("key" to 7L, "ns" to "test", "text" to "hello"))
        // notes maps no set, so the key's set is null, and the single bin is stored under the
        // empty bin name.
        assertEquals(mapOf<String, Any?>("" to "hello"), reader.get(null, Key("test", null, Value.get(7L)))!!.bins)

        // A delete operation removes the mapped key.
        process("gone", mapOf("id" to "u1"))
        // u1 was written to test/people, and gone's static namespace and set delete that same key.
        assertNull(reader.get(null, Key("test", "people", Value.get("u1"))))

        // A message without the mapped key field is not convertible; a non-string namespace neither.
        assertFailsWith<ConvertToAerospikeException> { process("users", mapOf("kind" to "people", "name" to "Cy")) }
        // ns is 5, an integer, so the namespace cannot be taken from it.
        assertFailsWith<ConvertToAerospikeException> { process("notes", mapOf("key" to 1L, "ns" to 5, "text" to "x")) }
        // Bins mapped for a delete operation are refused by the mapping's validation.
        val deleteWithBins = topics.getValue("gone").copy(mapping = topics.getValue("notes").mapping)
        assertFailsWith<Exception> { deleteWithBins.validate() }
    }

    @Test
    fun `a custom transformer of InboundMessage gets the mapped key and bins and may skip`() {
        // The first message finds no count, so before is 0 and count becomes 2. The second message
        // reads 2 and adds 3, giving count 5.
        process("counts", mapOf("id" to "c1", "n" to 2))
        process("counts", mapOf("id" to "c1", "n" to 3))
        assertEquals(5L, reader.get(null, Key("test", "counts", Value.get("c1")))!!.bins["count"])
        // audit holds the before value of the last message, which is 2.
        assertEquals(2L, reader.get(null, Key("test", "audit", Value.get("c1")))!!.bins["before"])

        // A skip reaches process as SkipMessageException, and the count stays 5.
        assertFailsWith<SkipMessageException> { process("counts", mapOf("id" to "c1", "n" to 1, "skip" to true)) }
        assertEquals(5L, reader.get(null, Key("test", "counts", Value.get("c1")))!!.bins["count"])
    }

    @Test
    fun `the feature check is refused and unknown sources are rejected`() {
        // In this setup isFeatureEnabled returns false for this feature name.
        assertFalse(injector.getInstance(AerospikeService::class.java).isFeatureEnabled("mesg-jms-connector"))
        // The named source has no entry in the empty map, so constructing InboundModule throws.
        assertFailsWith<IllegalStateException> { InboundModule(listOf("other"), emptyMap()) }
    }
}

/** A topic of the test source, as a connector's topic config implements [InboundSourceConfig]. */
data class MapSourceConfig(
    override val mapping: RecordMappingConfig? = null,
    @JsonProperty("aerospike-operation")
    override val aerospikeOperation: AerospikeOperationConfig = AerospikeWriteOperationConfig(),
    @JsonProperty("message-transformer")
    override val inboundMessageTransformerConfig: InboundMessageTransformerConfig =
        InboundMessageTransformerConfig(MapDefaultTransformer::class.java),
) : InboundSourceConfig {
    /**
     * Validates the operation, then checks that the configured transformer accepts Map messages,
     * then validates the mapping. Both mapping flags get the second value extractTransformerInfo
     * returns for MapDefaultTransformer.
     */
    fun validate() {
        aerospikeOperation.validate()
        InboundMessageTransformerValidator.validateInboundMessageTransform(inboundMessageTransformerConfig, Map::class.java)
        val isDefault = extractTransformerInfo(MapDefaultTransformer::class.java).second
        mapping?.validate(aerospikeOperation, isDefault, isDefault)
    }
}

/**
 * key is the map's `key` entry. The map has no key fields, so getKeyField returns null and
 * iterateKeyFields visits nothing. Value fields are all entries, `key` included.
 */
class MapRecord(private val message: Map<*, *>) : IntermediateInboundRecord {
    override val key: Any? = message["key"]
    override val value: Any? = message
    override fun getKeyField(fieldName: String?): Any? = null
    override fun getValueField(fieldName: String?): Any? = message[fieldName]
    override fun iterateKeyFields(processField: (fieldKey: Any?, fieldValue: Any?) -> Unit) {}
    override fun iterateValueFields(processField: (fieldKey: Any?, fieldValue: Any?) -> Unit) =
        message.forEach { (k, v) -> processField(k, v) }
}

class MapDefaultTransformer @Inject constructor(
    private val config: InboundSourceConfig,
    converter: AerospikeRecordConverter,
) : AbstractInboundDefaultMessageTransformer(converter), InboundMessageTransformer<Map<String, Any?>> {
    /**
     * `mapping!!` throws for a topic configured without a mapping.
     */
    override fun transform(input: Map<String, Any?>): AerospikeRecordOperation =
        transform(config.mapping!!, MapRecord(input), config.aerospikeOperation, 1000, 2000)
}

class MapTransformerInvoker @Inject constructor(converter: AerospikeRecordConverter, metrics: InboundMetrics) :
    AbstractInboundTransformerInvoker(converter, metrics) {
    override fun <T> getIntermediateInboundRecord(message: T): IntermediateInboundRecord = MapRecord(message as Map<*, *>)
    override fun <T> isKeyCompatible(typeParam: ParameterizedType, message: T): Boolean = true
    /**
     * This is true only for a parameterized Map type such as MapDefaultTransformer's Map<String,
     * Any?>; CountingTransformer's InboundMessage type does not match.
     */
    override fun isRowTypeCustomTransformer(type: Type): Boolean =
        type is ParameterizedType && type.rawType == Map::class.java
    /**
     * Takes the second type argument, reduced to its raw class when it is parameterized. For
     * InboundMessage<Any, Map<String, Any?>> that class is Map, and the message must be an
     * instance of it.
     */
    override fun <T : Any> isMessageCompatible(actualTypes: Array<Type>, message: T): Boolean =
        (((actualTypes[1] as? ParameterizedType)?.rawType ?: actualTypes[1]) as Class<*>).isInstance(message)
}

/** Adds the message's `n` to the record's `count` and keeps the count before in the `audit` set. */
class CountingTransformer @Inject constructor(private val reader: AerospikeReader) :
    InboundMessageTransformer<InboundMessage<Any, Map<String, Any?>>> {
    override fun transform(input: InboundMessage<Any, Map<String, Any?>>): AerospikeRecordOperation {
        if (input.message["skip"] == true) {
            return AerospikeSkipRecordOperation()
        }
        // The mapped key must be present here; without it `!!` throws.
        val key = input.key!!
        // The count is read before the write, and a missing record or bin counts as 0.
        val before = reader.get(null, key)?.bins?.get("count") ?: 0L
        // The operate adds n to count on the mapped key, while the put writes before to set audit
        // under the same namespace and user key. Both use the write policy the mapping produced.
        return AerospikeCompositeRecordOperation(
            listOf(
                AerospikeOperateOperation(key, input.writePolicy, listOf(Operation.add(Bin("count", input.bins["n"])))),
                AerospikePutOperation(Key(key.namespace, "audit", key.userKey), input.writePolicy, listOf(Bin("before", before))),
            ),
        )
    }
}
