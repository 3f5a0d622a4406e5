package com.aerospike.connect.pulsar.inbound

import com.aerospike.client.AerospikeException
import com.aerospike.connect.aerospike.config.AerospikeOperationConfig
import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.InboundMessageTransformerValidator
import com.aerospike.connect.inbound.aerospike.AerospikeService
import com.aerospike.connect.inbound.aerospike.exception.AerospikeInboundException
import com.aerospike.connect.inbound.aerospike.exception.isInvalidRecordException
import com.aerospike.connect.inbound.config.InvalidRecordError
import com.aerospike.connect.inbound.config.RecordMappingConfig
import com.aerospike.connect.inbound.config.SourceInfo
import com.aerospike.connect.inbound.exception.InvalidAerospikeRecordOperationException
import com.aerospike.connect.inbound.exception.SkipMessageException
import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig
import com.aerospike.connect.inbound.operation.AerospikeCompositeRecordOperation
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.inbound.transformer.AbstractInboundTransformerInvoker
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.Ticker
import com.aerospike.connect.pulsar.inbound.config.PulsarInboundConfig
import com.aerospike.connect.pulsar.inbound.config.PulsarTopicConfig
import com.aerospike.connect.pulsar.inbound.exception.ConfigurationException
import com.aerospike.connect.pulsar.inbound.exception.PulsarInboundException
import com.aerospike.connect.serde.SerdeGuiceModule
import io.netty.handler.codec.DecoderException
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.inject.AbstractModule
import com.google.inject.Guice
import com.google.inject.Injector
import com.google.inject.Key
import com.google.inject.name.Names.named
import jakarta.inject.Inject
import kotlin.jvm.optionals.getOrNull
import kotlinx.coroutines.runBlocking
import org.apache.commons.lang3.StringUtils
import org.apache.pulsar.client.api.schema.GenericRecord
import org.apache.pulsar.functions.api.Record
import org.apache.pulsar.io.core.Sink
import org.apache.pulsar.io.core.SinkContext
import java.io.File
import javax.net.ssl.SSLHandshakeException

/**
 * Pulsar Sink Connector implementation.
 * It is a Pulsar Function and gets registered as a connector.
 * Delegates all the incoming messages to InboundMessageTransformer instance for processing and converts those messages to Aerospike record related operations.
 * Performs Aerospike operations for the incoming message.
 * Each [Record] is processed in a blocking manner and acknowledged right after its operation has been executed.
 */
class PulsarSinkConnector : Sink<GenericRecord> {

    /**
     * The Pulsar Sink configuration parsed from the YAML file.
     */
    private lateinit var pulsarInboundConfig: PulsarInboundConfig

    /**
     * Aerospike Java Client implementation of [AerospikeService].
     */
    @Inject
    private lateinit var aerospikeService: AerospikeService

    /**
     * Map which contains injector for different topics. Being injected by Guice when [open] method of the connector is called.
     */
    @Inject
    private lateinit var topicsInjector: Map<SourceInfo, @JvmSuppressWildcards Injector>

    /**
     * Map which contains source info for different topics. Being injected by Guice when [open] method of the connector is called.
     * SourceInfo is used to find the injector for the given topic.
     * Injector is used to get the implementation of InboundMessageTransformer for the given topic.
     */
    @Inject
    private lateinit var topicSourceInfo: Map<String, SourceInfo>

    /**
     * [SinkContext] -- not being used for now
     */
    private lateinit var sinkContext: SinkContext

    /**
     * Nullable so close can stop it only when open got far enough to create it.
     */
    private var ticker: Ticker? = null

    companion object {
        private val log = KotlinLogging.logger { }
        /**
         * Name sent to the server in verifyFeatureEnabled; the connector refuses to open unless
         * the server reports it enabled.
         */
        private const val INBOUND_CONNECTOR_FEATURE_NAME = "pulsar-connector"

        // Common certificate error patterns to check for
        private val CERTIFICATE_ERROR_PATTERNS = setOf(
            "certificate_expired",
            "SSLHandshakeException",
            "Received fatal alert: certificate_expired",
            "certificate_unknown",
            "CERTIFICATE_VERIFY_FAILED"
        )
    }

    /**
     * Initializes Pulsar Sink connector.
     *
     * @param config [Map] which contains YAML configuration file elements with keys exactly as per YAML
     * @param sinkContext [SinkContext] containing Aerospike Pulsar Sink functionality
     */
    override fun open(config: Map<String, Any>, sinkContext: SinkContext) {
        // Config is parsed and validated against the function's input topics before any injector
        // exists, because PulsarInboundModule is built from it; a validation failure aborts open
        // before Aerospike is contacted.
        parsePulsarInboundConfig(config, sinkContext)
        this.sinkContext = sinkContext
        val injector = Guice.createInjector(PulsarInboundModule(pulsarInboundConfig))
        // Fills the lateinit fields marked @Inject; until this returns, write would throw
        // UninitializedPropertyAccessException.
        injector.injectMembers(this)
        ticker = injector.getInstance(Ticker::class.java)
        // Runs after injection because it needs aerospikeService; if it throws, open fails but the
        // service is already set, so close can still release it.
        verifyFeatureEnabled()
        log.info("Loaded Aerospike-Pulsar Sink connector successfully")
    }

    /**
     * Parses pulsar-inbound configuration.
     *
     * @param config [Map] converted into [PulsarInboundConfig] converted using [SerdeGuiceModule.yamlConfigMapper]
     * @param sinkContext [SinkContext]
     * @return Configuration object is being saved in local variable [pulsarInboundConfig] for later use. It's also validated before return
     */
    private fun parsePulsarInboundConfig(config: Map<String, Any>, sinkContext: SinkContext) {
        val configInjector = Guice.createInjector(
            SerdeGuiceModule(),
            object : AbstractModule() {
                override fun configure() {
                    val workingDirectory: String = File(".").absolutePath
                    bind(String::class.java).annotatedWith(named("com.aerospike.connect.outbound.io.FilePathResolver.workingDirectory")).toInstance(workingDirectory)
                }
            }
        )
        val yamlParser = configInjector.getInstance(
            Key.get(ObjectMapper::class.java, named("com.aerospike.connect.serde.SerdeGuiceModule.yamlConfigMapper"))
        )
        pulsarInboundConfig = yamlParser.convertValue(config, PulsarInboundConfig::class.java)
        pulsarInboundConfig.validate(sinkContext.inputTopics)
    }

    /**
     * Verify that Pulsar Connect feature is enabled or not and proceed accordingly.
     */
    private fun verifyFeatureEnabled() {
        // verify licence
        val featureEnabled = aerospikeService.isFeatureEnabled(INBOUND_CONNECTOR_FEATURE_NAME)

        // if license not found then throw not enabled instead of silently logging error.
        if (!featureEnabled) {
            throw AerospikeInboundException("$INBOUND_CONNECTOR_FEATURE_NAME feature not enabled on Aerospike Server.")
        }
    }

    /**
     * Closes connector: stops the ticker and closes the Aerospike service if it was initialized.
     */
    override fun close() {
        ticker?.stop()
        // Clearing the reference makes a second close skip the ticker.
        ticker = null
        // open can fail while parsing config, before injection, so close must not touch an unset
        // aerospikeService.
        if (::aerospikeService.isInitialized) {
            aerospikeService.close()
        }
    }

    /**
     * Processes the record to perform the related [AerospikeOperation]s on the database and underlying topic.
     */
    @Suppress("TooGenericExceptionCaught")
    override fun write(record: Record<GenericRecord>) {
        // Declared outside try so the catch block can read invalidRecordError; it stays null when
        // the failure comes before the topic lookup, so IGNORE cannot apply then.
        var topicConfig: PulsarTopicConfig? = null
        try {
            // Parse Pulsar message.
            val optionalTopicName = record.topicName
            if (!optionalTopicName.isPresent || StringUtils.isEmpty(optionalTopicName.get())) {
                throw PulsarInboundException("Record doesn't have the topic name. It is required to extract bin mapping for Aerospike record")
            }
            // Pulsar names its topics <tenant>/<namespace>/<source>
            // We want just the source in all cases
            val topic: String = optionalTopicName.get().split("/").last()

            // Identify the topic-specific inbound configuration
            topicConfig = pulsarInboundConfig.topics.get(topic)
                ?: throw ConfigurationException("No configuration found for the topic $optionalTopicName")
            // Transform to an AerospikeRecordOperation
            val operation = toAerospikeOperation(topic, record, topicConfig)
            // Blocks the Pulsar calling thread until the Aerospike write finishes, so ack below
            // never precedes the write.
            runBlocking {
                aerospikeService.execute(operation)
            }
            // Reached only when execute returned without throwing.
            record.ack()
        } catch (e: Exception) {
            // Order matters: a skip is acked first, and certificate errors are tested before the
            // IGNORE rule, so a certificate failure is always failed, never acked.
            if (e is SkipMessageException) {
                InboundMessageTransformerValidator.skipRecordOperationLogger.debug {
                    "Skipping the pulsar-inbound record $record as AerospikeSkipRecordOperation was found."
                }
                record.ack()
            } else if (isCertificateExpirationError(e)) {
                log.warn(e) {
                    "Certificate expiration detected while processing record $record. " +
                    "This is expected during certificate refresh. The record will be failed and sink task will be restarted by " +
                    "Pulsar Connect framework.If the processing-guarantees is ATLEAST_ONCE"
                }
                // fail rather than ack, so the message is not marked as consumed.
                record.fail()
            } else if (e.isInvalidRecordException() && topicConfig?.invalidRecordError == InvalidRecordError.IGNORE) {
                log.warn(e) {
                    "ignoring failure in record processing $record"
                }
                record.ack()
            } else {
                log.error(e) {
                    "Something went wrong while processing the record for topic ${record.topicName.getOrNull()}"
                }
                record.fail()
            }
        }
    }

    /**
     * Transforms [record] into [AerospikeRecordOperation] using the transformer code provided
     * (either built-in or custom).
     */
    private fun toAerospikeOperation(topic: String, record: Record<GenericRecord>, topicConfig: PulsarTopicConfig): AerospikeRecordOperation {
        // Pick the injector for the topic based on topic configuration
        val injector = getInjector(topic)

        // There will only be one implementation of InboundMessageTransformer in the injector
        val transformer = injector.getInstance(InboundMessageTransformer::class.java)
        // There will only be one implementation of AbstractInboundTransformerInvoker in the injector
        val inboundTransformerInvoker = injector.getInstance(AbstractInboundTransformerInvoker::class.java)
        val mapping: RecordMappingConfig? = topicConfig.mapping
        val aerospikeOperation: AerospikeOperationConfig = topicConfig.aerospikeOperation
        // Both timeouts come from the global client config, not from the topic config.
        val socketTimeout = pulsarInboundConfig.aerospikeClientConfig.socketTimeout
        val operation = inboundTransformerInvoker.applyTransform(
            transformer,
            record,
            mapping,
            aerospikeOperation,
            socketTimeout,
            pulsarInboundConfig.aerospikeClientConfig.totalTimeout
        )
        // composite record found then validate
        if (operation is AerospikeCompositeRecordOperation) {
            // There will only be one implementation of InboundMessageTransformerConfig in the injector
            val config = injector.getInstance(InboundMessageTransformerConfig::class.java)
            // must enable config
            if (!config.isUnsafeCompositeRecordOperation) {
                // Thrown here and handled by write's catch like any other failure of this record.
                throw InvalidAerospikeRecordOperationException("AerospikeCompositeRecordOperation was found but InboundMessageTransformerConfig.unsafeCompositeRecordOperation is false")
            }
        }

        return operation
    }

    /**
     * Selects pre-created Injector for the topic.
     */
    private fun getInjector(topic: String): Injector {
        // Two lookups, topic to SourceInfo and SourceInfo to Injector; a miss in either throws,
        // and write fails the record.
        return topicSourceInfo[topic]?.let { sourceInfo ->
            topicsInjector[sourceInfo]
        } ?: throw IllegalStateException("No implementation of InboundMessageTransformer found for topic $topic")
    }

    /**
     * Checks if the exception is caused by certificate expiration by examining known patterns.
     */
    private fun isCertificateExpirationError(e: Exception): Boolean {
        // Check for SSLHandshakeException directly
        if (e is javax.net.ssl.SSLHandshakeException) {
            // A handshake failure thrown directly counts as a certificate error.
            return true
        }

        // Check if the cause is an SSLHandshakeException
        if (e.cause is javax.net.ssl.SSLHandshakeException) {
            // Only one level of cause is checked here; deeper chains are walked only for the two
            // cases below.
            return true
        }

        // Check for certificate error patterns in the message
        e.message?.let { message ->
            if (CERTIFICATE_ERROR_PATTERNS.any { pattern ->
                message.contains(pattern)
            }) return true
        }

        // Check for certificate error patterns in the direct cause's message
        e.cause?.message?.let { message ->
            if (CERTIFICATE_ERROR_PATTERNS.any { pattern ->
                message.contains(pattern)
            }) return true
        }

        // For AerospikeException, check the underlying cause
        if (e is AerospikeException) {
            // For Aerospike client errors the whole cause chain is walked, starting below the
            // exception itself.
            return traverseExceptionChain(e.cause)
        }

        // For DecoderException specifically, we need its cause
        if (e.cause is DecoderException) {
            // The DecoderException's own message was already tested as e.cause above, so the walk
            // starts from its cause.
            return traverseExceptionChain((e.cause as DecoderException).cause)
        }

        // e.g. a RuntimeException wrapping an IOException that wraps an SSLHandshakeException
        // returns false, as neither branch above applies.
        return false
    }

    /**
     * Helper method to traverse an exception chain looking for certificate errors.
     * @param cause The cause exception to start traversing from
     * @return true if a certificate error is found, false otherwise
     */
    private fun traverseExceptionChain(cause: Throwable?): Boolean {
        var currentCause = cause
        while (currentCause != null) {
            // Matches the handshake type at any depth, like the direct checks above.
            if (currentCause is javax.net.ssl.SSLHandshakeException) {
                return true
            }
            // Messages are matched by substring, so any text containing a pattern, such as
            // "certificate_unknown", counts.
            currentCause.message?.let { message ->
                if (CERTIFICATE_ERROR_PATTERNS.any { pattern ->
                    message.contains(pattern)
                }) return true
            }
            // Ends when a Throwable has no cause.
            currentCause = currentCause.cause
        }
        return false
    }
}
