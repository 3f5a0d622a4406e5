/*
 * Turns one incoming XDR exchange into a list of dispatches, one per record injector, each paired
 * with the injector that produced it. For each injector, the dispatch config decides whether to
 * skip early. If not, the rest of the record stream is wrapped in an InternalCNR and the bin and
 * custom transformers may replace it. RouterAndInbuiltFormatter then feeds the record content to
 * any streaming handlers (metadata generator, inbuilt formatter, router) from its init block,
 * before routes and the formatted record are read from it. Custom formatters run per route on top
 * of the inbuilt record, and the result becomes a plain or batch dispatch.
 */
package com.aerospike.connect.outbound.converter

import com.aerospike.client.policy.GenerationPolicy
import com.aerospike.client.policy.RecordExistsAction
import com.aerospike.connect.data.XdrRecordMetadata
import com.aerospike.connect.handler.BinMapHandlerDriver
import com.aerospike.connect.handler.CompositeHandler
import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.NonStreamingContentHandler
import com.aerospike.connect.outbound.ChangeNotificationRecord
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.bintransform.BinTransformConfig
import com.aerospike.connect.outbound.config.DynamicFieldSource
import com.aerospike.connect.outbound.config.XdrExchangeDispatchConfig
import com.aerospike.connect.outbound.config.destinationItemKey
import com.aerospike.connect.outbound.delegate.XdrExchange
import com.aerospike.connect.outbound.format.AvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.CustomOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.DefaultBytesOutboundRecord
import com.aerospike.connect.outbound.format.FlatJsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.Formatter
import com.aerospike.connect.outbound.format.JsonOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.KafkaAvroOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.MessagePackOutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.format.OutboundRecord
import com.aerospike.connect.outbound.format.SkipOutboundRecord
import com.aerospike.connect.outbound.format.XdrOutboundMessageFormatConfig
import com.aerospike.connect.outbound.inject.RecordInjectorProvider
import com.aerospike.connect.outbound.parser.AvroMapOutboundRecordGenerator
import com.aerospike.connect.outbound.parser.AvroRecordOutboundRecordGenerator
import com.aerospike.connect.outbound.parser.EmptyOutboundMetadata
import com.aerospike.connect.outbound.parser.FlatJsonOutboundRecordGenerator
import com.aerospike.connect.outbound.parser.JsonOutboundRecordGenerator
import com.aerospike.connect.outbound.parser.KafkaAvroOutboundRecordGeneratorFactory
import com.aerospike.connect.outbound.parser.MessagePackOutboundRecordGenerator
import com.aerospike.connect.outbound.parser.NonStreamingOutboundRecordGenerator
import com.aerospike.connect.outbound.parser.OutboundRecordGenerator
import com.aerospike.connect.outbound.parser.RecordParserFactory
import com.aerospike.connect.outbound.parser.XdrOutboundRecordGenerator
import com.aerospike.connect.outbound.router.CustomOutboundRoutingConfig
import com.aerospike.connect.outbound.router.OutboundRouteConverter
import com.aerospike.connect.outbound.router.Router
import com.aerospike.connect.outbound.router.RoutingConfig
import com.aerospike.connect.outbound.router.SkipOutboundRoutingConfig
import com.aerospike.connect.outbound.routing.DefaultOutboundRoute
import com.aerospike.connect.outbound.routing.OutboundRoute
import com.aerospike.connect.outbound.routing.OutboundRouteType
import com.aerospike.connect.outbound.server.RequestMetadata
import com.aerospike.connect.outbound.transformer.CustomOutboundRecordTransformerConfig
import com.aerospike.connect.outbound.transformer.CustomOutboundTransformException
import com.aerospike.connect.outbound.transformer.OutboundMetadataGenerator
import com.aerospike.connect.outbound.transformer.OutboundMetadataGeneratorFactory
import com.aerospike.connect.outbound.transformer.SkipChangeNotificationRecord
import com.google.inject.Injector
import com.google.inject.Key
import java.io.InputStream
import java.util.Optional
import javax.annotation.concurrent.NotThreadSafe
import jakarta.inject.Inject
import org.apache.avro.Schema

/**
 * XDR exchange converter.
 */
class XdrExchangeConverter @Inject constructor(
    private val injectorProvider: RecordInjectorProvider,
    private val recordParserFactory: RecordParserFactory,
    private val outboundMetadataGeneratorFactory: OutboundMetadataGeneratorFactory,
    private val kafkaAvroOutboundRecordGeneratorFactory:
    Optional<KafkaAvroOutboundRecordGeneratorFactory>,
    private val outboundRouteConverter: OutboundRouteConverter
) {
    /**
     * Prebuilt skip results shared by every call; they carry no request metadata and a single SKIP
     * route.
     */
    companion object {
        @JvmStatic
        private val log = KotlinLogging.logger { }

        /**
         * A SKIP route with an empty name paired with a skip record of type
         * application/octet-stream and empty metadata, so skip dispatches still have one
         * route-to-record entry.
         */
        private val skipRecord = DefaultOutboundRoute(OutboundRouteType.SKIP, "") to
            SkipOutboundRecord<OutboundMetadata>("application/octet-stream", EmptyOutboundMetadata())
        private val skipDispatch = XdrExchangeDispatch(listOf(skipRecord), null)
        /**
         * Differs from skipDispatch only by the third argument being true; it is returned when the
         * message format or routing is absent from the injector's config.
         */
        private val missingConfigSkipDispatch = XdrExchangeDispatch(listOf(skipRecord), null, true)
    }

    /**
     * Reads the record metadata from the beginning of an XDR exchange's stream.
     */
    fun parseXdrRecordMetadata(inputStream: InputStream): XdrRecordMetadata =
        recordParserFactory.create(inputStream).parseXdrRecordMetadata()

    /**
     * Parse an XDR exchange.
     *
     * @param xdrExchange the XDR exchange.
     *
     * @return the formatted records destined to various routes, with the
     * record injector each was made with (one per record injector).
     */
    suspend fun parse(
        xdrExchange: XdrExchange,
        recordMetadata: XdrRecordMetadata,
    ): List<Pair<XdrExchangeDispatch, Injector>> {
        // The same stream object is handed to the processing of every injector below, so nothing
        // reads it here beyond what has already been parsed as metadata.
        val inputStream = xdrExchange.getInputStream()

        // Get the injectors for this request and record.
        val injectors = injectorProvider.getInjectors(xdrExchange.requestMetadata, recordMetadata)

        // For each injector, build the formatted record and its routes.
        // Input stream is passed on to parse the rest of the record later.
        val dispatches = injectors.map { injector ->
            processXdrRecord(
                injector,
                recordMetadata,
                inputStream,
                xdrExchange
            ) to injector
        }
        // Holds one pair per injector, in the order getInjectors returned them; an empty injector
        // list yields an empty list.
        return dispatches
    }

    /**
     * Builds one dispatch for one injector in a fixed order: config checks, stream wrapping,
     * transformation, handler invocation with routing, inbuilt formatting, and then optional
     * per-route custom formatting.
     */
    private fun processXdrRecord(
        injector: Injector,
        recordMetadata: XdrRecordMetadata,
        inputStream: InputStream,
        xdrExchange: XdrExchange
    ): XdrExchangeDispatch {
        // Every setting used below (format, routing, transformer, ignoreErrors, destination id
        // source, batching) comes from this per-injector config.
        val dispatchConfig = injector.getInstance(XdrExchangeDispatchConfig::class.java)

        val messageFormat = dispatchConfig.messageFormat
        val routing = dispatchConfig.routing
        // If either the format or the routing is missing, the record is skipped without creating
        // the stream wrapper or running any transformer.
        if (messageFormat == null || routing == null) {
            return missingConfigSkipDispatch
        }

        // A configured skip route returns before any transformation, so transformers never see
        // skipped records.
        if (routing is SkipOutboundRoutingConfig) {
            log.debug { "skipping record with metadata=$recordMetadata" }
            return skipDispatch
        }

        // Wrap the rest of the stream; content handlers are invoked on it later.
        val xdrInputStream = XdrInputStream(inputStream, recordMetadata, recordParserFactory)

        // Starts stream-backed: the record is null because InternalCNR requires exactly one of
        // stream or record.
        val cnr = InternalCNR(
            recordMetadata.recordExistsAction,
            recordMetadata.generationPolicy,
            xdrInputStream,
            null
        )
        val transformer = applyTransformer(injector, cnr, dispatchConfig.customTransformer)
        // The identity check matters because, when no transformer ran, applyTransformer returns
        // the same stream-backed instance; reading changeNotificationRecord on it would build and
        // cache a lazily-read record only to test for a skip.
        val skipOutboundRecord: Boolean = transformer !== cnr &&
            transformer.changeNotificationRecord is SkipChangeNotificationRecord

        if (skipOutboundRecord) {
            return skipDispatch
        }

        // Constructing this object already invokes the content handlers on the (possibly
        // transformed) record, so it must exist before routes or the inbuilt record are requested.
        val routerAndInbuiltFormatter = RouterAndInbuiltFormatter(
            messageFormat,
            routing,
            injector,
            transformer,
            xdrExchange.requestMetadata,
            outboundMetadataGeneratorFactory.create(xdrExchange.requestMetadata)
        )

        // Routes come from either a client router (one route) or the inbuilt router (possibly
        // several), then are converted to OutboundRoute.
        val outboundRoutes = routerAndInbuiltFormatter.getRoutes().map {
            outboundRouteConverter.convert(it)
        }

        // The inbuilt record is built once and shared by all routes; only the custom formatter
        // produces a per-route record.
        val inbuiltFormattedRecord = routerAndInbuiltFormatter.getInbuiltRecord(
            dispatchConfig.ignoreErrors, dispatchConfig.destinationIdSource)

        val routeToRecord = outboundRoutes.map { route ->
            // A custom format with only a batch formatter formats the batch of the inbuilt records.
            route to if (messageFormat is CustomOutboundMessageFormatConfig && messageFormat.formatterClass != null) {
                // The transformed InternalCNR is passed so the custom formatter sees the same
                // record the router saw.
                applyCustomFormatter(injector, inbuiltFormattedRecord, transformer, route)
            } else {
                inbuiltFormattedRecord
            }
        }

        // Batch dispatches also keep the transformed InternalCNR; plain dispatches keep only the
        // route-to-record pairs and request metadata.
        return if (dispatchConfig.isBatchingEnabled) {
            XdrExchangeBatchDispatch(routeToRecord, xdrExchange.requestMetadata, internalCNR = transformer)
        } else {
            XdrExchangeDispatch(routeToRecord, xdrExchange.requestMetadata)
        }
    }

    /**
     * Applies the bin transform first and then the custom transformer, so the custom transformer
     * receives the bin-transformed record. Each step replaces the stream-backed InternalCNR with a
     * record-backed one; with neither configured, the input instance is returned unchanged.
     */
    private fun applyTransformer(
        injector: Injector,
        internalCNR: InternalCNR,
        transformConfig: CustomOutboundRecordTransformerConfig?
    ): InternalCNR {
        var cnr = internalCNR

        // A null result here means no bin transform applies, and the stream-backed record is kept.
        val binTransformConfig = injector.getInstance(BinTransformConfig::class.java)
        if (binTransformConfig != null) {
            val transformer = BinTransformer(binTransformConfig)
            // Reading changeNotificationRecord on a stream-backed instance builds a record over a
            // LazyMap of the stream before the bins are transformed.
            val transformedRecord = transformer.transform(cnr.changeNotificationRecord)
            // The new instance has a null stream, so afterwards only streaming handlers can run on
            // it (through its bin map) and non-streaming ones fail.
            cnr = InternalCNR(
                cnr.recordExistsAction,
                cnr.generationPolicy,
                null,
                transformedRecord
            )
        }
        if (transformConfig != null) {
            // The transformer is obtained from the same injector, so it gets that injector's
            // bindings.
            val transformer = injector.getInstance(transformConfig.transformerClass)
            val record = cnr.changeNotificationRecord
            try {
                log.debug { "applying transformer=${transformer.javaClass} on record=$record" }
                val transformedRecord = transformer.transform(record)
                cnr = InternalCNR(
                    cnr.recordExistsAction,
                    cnr.generationPolicy,
                    null,
                    transformedRecord
                )
            } catch (e: Exception) {
                // Any exception from the custom transformer is rethrown with the transformer class
                // and the record; errors from the bin transform above propagate unwrapped.
                throw CustomOutboundTransformException(
                    "custom transformer=${transformer.javaClass} " +
                        "failed to transform record=$record",
                    e
                )
            }
        }

        return cnr
    }

    /**
     * Picks the inbuilt formatter and router for one record and pushes the record content into
     * whichever of them, and the metadata generator, consume it as a ContentHandler.
     */
    private inner class RouterAndInbuiltFormatter(
        formatConfig: OutboundMessageFormatConfig,
        routingConfig: RoutingConfig,
        injector: Injector,
        private val internalCNR: InternalCNR,
        private val requestMetadata: RequestMetadata,
        private val metadataGenerator: OutboundMetadataGenerator
    ) {
        /**
         * For a custom format, the payloadFormat decides the inbuilt formatting; a null
         * payloadFormat means no inbuilt formatter and a pass-through record.
         */
        private val inbuiltFormatConfig =
            if (formatConfig is CustomOutboundMessageFormatConfig) {
                formatConfig.payloadFormat
            } else {
                formatConfig
            }

        private val inbuiltFormatter = inbuiltFormatConfig?.let {
            getInbuiltRecordFormatter(it)
        }

        /**
         * A custom routing config uses its router class; any other non-skip config uses the Router
         * bound in the injector.
         */
        private val router = when (routingConfig) {
            is CustomOutboundRoutingConfig -> {
                injector.getInstance(routingConfig.routerClass)
            }

            else -> {
                injector.getInstance(Router::class.java)
            }
        }

        /**
         * Runs during construction, after the fields above are initialised, because
         * getInbuiltRecord and getRoutes rely on state the handlers fill.
         */
        init {
            invokeHandlers()
        }

        private fun invokeHandlers() {
            // Only objects implementing ContentHandler are kept, in the order metadata generator,
            // formatter, router; the composite lets them all consume the content in one
            // invocation.
            val handlers = listOfNotNull(
                metadataGenerator as? ContentHandler,
                inbuiltFormatter as? ContentHandler,
                router as? ContentHandler
            )

            // With no streaming handler, the record content is not read here at all.
            if (handlers.isNotEmpty()) {
                internalCNR.invokeHandler(CompositeHandler(handlers))
            }
        }

        /**
         * Returns a pass-through record with no bytes when there is no inbuilt formatter;
         * otherwise builds outbound metadata and asks the formatter for the formatted record.
         */
        fun getInbuiltRecord(ignoreErrors: Set<Any>, destinationIdSource: DynamicFieldSource?): OutboundRecord<OutboundMetadata> {
            val xdrRecordMetadata = internalCNR.xdrRecordMetadata
            val record = if (inbuiltFormatter == null) {
                // No formatter. Create a pass through record.
                val formattedMetadata = metadataGenerator.getOutboundMetadata(
                    xdrRecordMetadata,
                    null
                )
                // The payload is null and the content type is octet-stream, carrying only the
                // generated metadata.
                DefaultBytesOutboundRecord(
                    null as ByteArray?,
                    "application/octet-stream",
                    formattedMetadata
                )
            } else {
                // Non-streaming generators are not ContentHandlers, so they were skipped in init
                // and are run here, which requires a stream-backed record.
                if (inbuiltFormatter is NonStreamingOutboundRecordGenerator) {
                    internalCNR.invokeHandler(inbuiltFormatter)
                }
                // The destination key is resolved from destinationIdSource and the record key; the
                // lambda supplies the formatter's formatted key for that resolution.
                var formattedMetadata = metadataGenerator.getOutboundMetadata(
                    internalCNR.xdrRecordMetadata,
                    destinationIdSource.destinationItemKey(internalCNR.xdrRecordMetadata.key) { inbuiltFormatter.getFormattedKey() }
                )
                // ignoreErrors is passed straight to the formatter, which decides how formatting
                // errors are tolerated.
                inbuiltFormatter.getFormattedRecord(formattedMetadata, ignoreErrors)
            }
            return record
        }

        /**
         * Returns an array of routes; a failure in a client router is wrapped, while errors from
         * the inbuilt router propagate unwrapped.
         */
        fun getRoutes() = when (router) {
            is com.aerospike.connect.outbound.routing.Router<*> -> {
                // For a stream-backed record this builds a record over a LazyMap, so the client
                // router reads bins lazily.
                val clientChangeNotificationRecord = internalCNR.changeNotificationRecord
                try {
                    arrayOf(router.getRoute(clientChangeNotificationRecord))
                } catch (e: Exception) {
                    throw CustomOutboundTransformException(
                        "custom router=${this.router.javaClass} " +
                            "failed on record=${clientChangeNotificationRecord.metadata.key}",
                        e
                    )
                }
            }

            is Router -> {
                // The inbuilt router only needs the record key and request metadata, not the bins.
                internalCNR.xdrRecordMetadata.run { router.route(key, requestMetadata) }
            }

            else -> {
                // Reached only if the injector supplied an object that is neither router type.
                throw Exception("unknown router type $router")
            }
        }
    }

    /**
     * Formats one record for one route using the formatter resolved from the injector on each
     * call, wrapping any failure with the formatter class and the record.
     */
    private fun applyCustomFormatter(
        injector: Injector,
        outboundRecord: OutboundRecord<OutboundMetadata>,
        internalCNR: InternalCNR,
        route: OutboundRoute<*>,
    ): OutboundRecord<OutboundMetadata> {
        val formatter = injector.getInstance(Key.get(XdrExchangeConverterApplyCustomFormatterFormatterClosure()))

        return try {
            // A streaming formatter first receives the record content, then formats using both the
            // record and the inbuilt record.
            if (formatter is ContentHandler) {
                internalCNR.invokeHandler(formatter)
            }
            formatter.format(XdrExchangeConverterApplyCustomFormatterClosure(internalCNR, outboundRecord, route))
        } catch (e: java.lang.Exception) {
            throw CustomOutboundTransformException(
                "custom formatter=${formatter.javaClass} " +
                    "failed to format record=$internalCNR",
                e
            )
        }
    }

    /**
     * Maps each built-in format config to a new record generator; any unknown config type throws.
     */
    private fun getInbuiltRecordFormatter(config: OutboundMessageFormatConfig): OutboundRecordGenerator =
        when (config) {
            is JsonOutboundMessageFormatConfig -> {
                JsonOutboundRecordGenerator(config.stringifyMapKeys)
            }

            is FlatJsonOutboundMessageFormatConfig -> {
                FlatJsonOutboundRecordGenerator(config.metadataKey, config.stringifyMapKeys)
            }

            is MessagePackOutboundMessageFormatConfig -> {
                MessagePackOutboundRecordGenerator()
            }

            is AvroOutboundMessageFormatConfig -> {
                // With batching the schema is an array of the records' schema.
                val schema = config.avroSchema.let { if (it.type == Schema.Type.ARRAY) it.elementType else it }
                // Only MAP or RECORD schemas are accepted after unwrapping; any other type throws.
                when (schema.type) {
                    Schema.Type.MAP -> {
                        AvroMapOutboundRecordGenerator(
                            schema,
                            config.stringifyMapKeys
                        )
                    }

                    Schema.Type.RECORD -> {
                        AvroRecordOutboundRecordGenerator(
                            schema,
                            config.stringifyMapKeys
                        )
                    }

                    else -> {
                        throw Exception(
                            "schema type should be map or record, " +
                                "but is ${schema.type}"
                        )
                    }
                }
            }

            is KafkaAvroOutboundMessageFormatConfig -> {
                // The Kafka Avro generator factory is optional; using this format without one
                // bound fails here.
                if (!kafkaAvroOutboundRecordGeneratorFactory.isPresent) {
                    throw Exception(
                        "Kafka Avro streaming record parser not " +
                            "configured for config=$config"
                    )
                }
                kafkaAvroOutboundRecordGeneratorFactory.get().get(config)
            }

            is XdrOutboundMessageFormatConfig -> {
                XdrOutboundRecordGenerator()
            }

            else -> throw Exception("unknown config format - ${config.javaClass}")
        }

    /**
     * Holds a record either as an unread XDR stream or as a materialised change notification
     * record, never both.
     */
    @NotThreadSafe
    class InternalCNR(
        val recordExistsAction: RecordExistsAction,
        val generationPolicy: GenerationPolicy,
        private val xdrInputStream: XdrInputStream?,
        private var cnr: ChangeNotificationRecord?
    ) {
        /**
         * Enforces the one-of invariant: both null and both set are rejected.
         */
        init {
            if (xdrInputStream == null && cnr == null) {
                throw IllegalArgumentException(
                    "both input stream and change notification record are null"
                )
            }
            if (xdrInputStream != null && cnr != null) {
                throw IllegalArgumentException(
                    "only one of input stream or change notification record can be specified"
                )
            }
        }

        /**
         * Built on first access from the stream and cached in cnr, so repeated reads return the
         * same instance.
         */
        val changeNotificationRecord: ChangeNotificationRecord
            get() {
                if (cnr == null) {
                    xdrInputStream ?: throw Exception(
                        "both input stream and change notification record are null"
                    )
                    cnr = ChangeNotificationRecord(
                        XdrRecordMetadata.toChangeNotificationMetadata(xdrInputStream.recordMetadata),
                        LazyMap(xdrInputStream)
                    )
                }
                return cnr!!
            }

        /**
         * Stream-backed instances return the parsed metadata directly; record-backed ones derive
         * it from the change notification record.
         */
        val xdrRecordMetadata: XdrRecordMetadata
            get() {
                return if (xdrInputStream != null) {
                    xdrInputStream.recordMetadata
                } else {
                    XdrRecordMetadata.from(changeNotificationRecord)
                }
            }

        /**
         * Dispatches by handler type; ContentHandler is checked first, so an object implementing
         * both is treated as streaming.
         */
        fun invokeHandler(handler: Any) {
            when (handler) {
                is ContentHandler -> {
                    invokeStreamingHandler(handler)
                }

                is NonStreamingContentHandler -> {
                    invokeNonStreamingHandler(handler)
                }

                else -> {
                    throw Exception(
                        "unknown handler=$handler, " +
                            "should implement streaming or non-streaming handler"
                    )
                }
            }
        }

        /**
         * A stream-backed record streams its content to the handler; a record-backed one drives
         * the handler over the bins map instead.
         */
        private fun invokeStreamingHandler(handler: ContentHandler) {
            if (xdrInputStream != null) {
                xdrInputStream.invokeHandler(handler)
            } else {
                val cnr = cnr ?: throw Exception(
                    "both input stream and change notification record are null"
                )
                BinMapHandlerDriver(xdrRecordMetadata, cnr.bins, handler).invokeHandler()
            }
        }

        /**
         * Non-streaming handlers need the raw stream, so they fail on any record produced by a
         * transformer.
         */
        private fun invokeNonStreamingHandler(handler: NonStreamingContentHandler) {
            xdrInputStream ?: throw Exception(
                "non-streaming handler cannot be invoked, input stream missing"
            )

            xdrInputStream.invokeHandler(handler)
        }
    }
}
