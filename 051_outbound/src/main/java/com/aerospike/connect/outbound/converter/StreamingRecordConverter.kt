/*
 * Turns one streamed record into an outbound record paired with a routing result. parse wraps a
 * KeyExtractor and this converter in a CompositeHandler and hands it to a parser from the factory;
 * that parser then calls back into this class's ContentHandler methods. On recordStart or
 * recordDelete, the converter gets an injector for the record's namespace and set, builds the
 * parser, router and optional bin transform handler for that record, and forwards every later
 * event to them. After parsing, an optional filter can reject the key, and the built record is
 * returned with the router's result.
 */
package com.aerospike.connect.outbound.converter

import com.aerospike.connect.data.Key
import com.aerospike.connect.data.ListOrder
import com.aerospike.connect.data.MapOrder
import com.aerospike.connect.data.Metadata
import com.aerospike.connect.data.ParticleType
import com.aerospike.connect.handler.CompositeHandler
import com.aerospike.connect.handler.ContentHandler
import com.aerospike.connect.handler.KeyExtractor
import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.filter.FilterRecordException
import com.aerospike.connect.outbound.filter.RecordFilter
import com.aerospike.connect.outbound.inject.RecordInjectorProvider
import com.aerospike.connect.outbound.parser.OutboundRecord
import com.aerospike.connect.outbound.parser.RecordParserFactory
import com.aerospike.connect.outbound.parser.StreamingRecordParser
import com.aerospike.connect.outbound.router.Router
import com.aerospike.connect.outbound.router.RoutingException
import com.aerospike.connect.outbound.router.SkipRecordException
import com.aerospike.connect.outbound.router.TopicOutboundRoute
import com.aerospike.connect.outbound.server.RequestMetadata
import com.google.inject.Injector
import com.google.inject.TypeLiteral
import java.io.InputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import javax.inject.Inject

class StreamingRecordConverter<R> @Inject constructor(
    private val injectorProvider: RecordInjectorProvider,
    private val outboundConfig: OutboundConfig,
    private var recordParserFactory: RecordParserFactory,
    private val filter: RecordFilter?,
) : ContentHandler {
    /**
     * Rebuilt on every recordStart or recordDelete, so the stream must start with one of those
     * before any bin or value event arrives; otherwise this lateinit field is still unset and
     * reading it throws.
     */
    private lateinit var compositeHandler: ContentHandler
    private lateinit var recordParser: StreamingRecordParser
    private lateinit var router: Router<R>

    @Throws(
        SkipRecordException::class,
        RoutingException::class,
        FilterRecordException::class
    )
    /**
     * Throws FilterRecordException when the filter rejects the key. A SkipRecordException raised
     * during parsing or routing is thrown again with the extracted key attached.
     */
    fun parse(inputStream: InputStream, requestMetadata: RequestMetadata):
        Pair<OutboundRecord, R> {
        val keyExtractor = KeyExtractor()
        val handlers = CompositeHandler(keyExtractor, this)
        try {
            // Parsing runs the callbacks below right away, so initHandlers and all event
            // forwarding are done by the time this call returns.
            recordParserFactory.create(inputStream, handlers).parse()
            val key = keyExtractor.key

            // The filter runs before the record is read and routed, so a rejected record never
            // reaches the router.
            if (filter != null) {
                val pass = filter.retain(key, requestMetadata)
                if (!pass) {
                    throw FilterRecordException()
                }
            }

            // Reads the parser that initHandlers created for this record, so it fails if the
            // stream emitted neither recordStart nor recordDelete.
            val record = recordParser.get()
            return Pair(record, router.route(key, requestMetadata))
        } catch (e: SkipRecordException) {
            // The key is whatever the extractor captured before the skip happened, which lets
            // callers tell which record was dropped.
            throw SkipRecordException(keyExtractor.key)
        }
    }

    override fun recordStart(key: Key, meta: Metadata, nBins: Int) {
        initHandlers(key)
        compositeHandler.recordStart(key, meta, nBins)
    }

    override fun recordEnd() {
        compositeHandler.recordEnd()
    }

    override fun recordDelete(key: Key, durableDelete: Boolean) {
        initHandlers(key)
        compositeHandler.recordDelete(key, durableDelete)
    }

    /**
     * Each call replaces all three handler fields. The record parser is fetched first because the
     * bin transform handler wraps it.
     */
    private fun initHandlers(key: Key) {
        val injector = injectorProvider.getInjector(key.namespace, key.set)

        recordParser = getRecordParser(injector)
        router = getRouter(injector)
        // With no bin transform config, events go straight to the record parser.
        val binTransformHandler =
            getBinTransformConfig(injector)?.let { binTransformConfig ->
                BinTransformHandler(binTransformConfig, recordParser)
            } ?: recordParser
        // Routers that also consume record content receive the events first.
        compositeHandler = if (router is ContentHandler) {
            // The router is listed first, so it sees each event before the bin transform and the
            // parser do.
            CompositeHandler(router as ContentHandler, binTransformHandler)
        } else {
            CompositeHandler(binTransformHandler)
        }
    }

    private fun getRouter(injector: Injector): Router<R> {
        // TopicOutboundRoute is the only route type handled here. Any other configured class falls
        // through to the generic exception below.
        val clazz = outboundConfig.routeType()
        when (clazz) {
            TopicOutboundRoute::class.java ->
                return injector.getInstance(
                    com.google.inject.Key.get(routeTypeTypeLiteral)
                ) as Router<R>
        }
        throw Exception("unknown route type: $clazz")
    }

    private fun getRecordParser(
        injector: Injector,
    ): StreamingRecordParser {
        // Fetched from the injector for the record's namespace and set, so different sets can get
        // differently configured parsers.
        return injector.getInstance(StreamingRecordParser::class.java)
    }

    private fun getBinTransformConfig(
        injector: Injector,
    ): BinTransformConfig? {
        // A null result is allowed; initHandlers then leaves the bin transform out.
        return injector.getInstance(BinTransformConfig::class.java)
    }

    /**
     * This method and every one after it pass the event unchanged to the composite handler built
     * for the current record.
     */
    override fun integerBin(name: String, value: Long) {
        compositeHandler.integerBin(name, value)
    }

    override fun doubleBin(name: String, value: Double) {
        compositeHandler.doubleBin(name, value)
    }

    override fun stringBin(name: String, value: String) {
        compositeHandler.stringBin(name, value)
    }

    override fun blobBin(name: String, type: ParticleType, value: ByteBuffer) {
        compositeHandler.blobBin(name, type, value)
    }

    override fun geoJsonBin(name: String, value: String) {
        compositeHandler.geoJsonBin(name, value)
    }

    override fun listBin(name: String, size: Int, order: ListOrder) {
        compositeHandler.listBin(name, size, order)
    }

    override fun mapBin(name: String, size: Int, order: MapOrder) {
        compositeHandler.mapBin(name, size, order)
    }

    override fun listValueStart(size: Int) {
        compositeHandler.listValueStart(size)
    }

    override fun mapValueStart(size: Int) {
        compositeHandler.mapValueStart(size)
    }

    override fun nilValue() {
        compositeHandler.nilValue()
    }

    override fun booleanValue(value: Boolean) {
        compositeHandler.booleanValue(value)
    }

    override fun integerValue(value: Long) {
        compositeHandler.integerValue(value)
    }

    override fun integerValue(value: BigInteger) {
        compositeHandler.integerValue(value)
    }

    override fun floatValue(value: Double) {
        compositeHandler.floatValue(value)
    }

    override fun binaryValue(value: ByteBuffer) {
        compositeHandler.binaryValue(value)
    }

    override fun extensionValue(type: Byte, value: ByteBuffer) {
        compositeHandler.extensionValue(type, value)
    }

    override fun stringValue(value: String) {
        compositeHandler.stringValue(value)
    }

    override fun geoJsonValue(value: String) {
        compositeHandler.geoJsonValue(value)
    }

    companion object {
        /**
         * The anonymous subclass keeps the generic Router<TopicOutboundRoute> type at runtime, so
         * Guice can look up that exact parameterized binding.
         */
        private val routeTypeTypeLiteral = object : TypeLiteral<Router<TopicOutboundRoute>>() {}
    }
}
