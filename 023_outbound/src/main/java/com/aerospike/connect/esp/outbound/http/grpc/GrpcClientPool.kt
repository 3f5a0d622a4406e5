/*
 * Keeps a fixed number of slots of gRPC clients to one destination URL and hands out a client that
 * can accept a call. A ticker drives a coroutine on a single-thread executor. Every 100 ms it
 * moves expired clients to a holding list and closes them once they report ready. It also fills at
 * most one empty slot when active clients are below the minimum, when most are near their limit,
 * or when the rate limiter's high-water mark is breached. Each new client gets a Netty channel,
 * optional TLS, and an interceptor that copies per-call headers from the call options into the
 * request metadata.
 */
package com.aerospike.connect.esp.outbound.http.grpc

import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ClientInterceptors
import io.grpc.ForwardingClientCall
import io.grpc.MethodDescriptor
import io.grpc.Metadata
import io.grpc.netty.GrpcSslContexts
import io.grpc.netty.NettyChannelBuilder
import io.netty.channel.ChannelOption
import io.netty.handler.ssl.SslContext
import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.outbound.OutboundMetrics
import com.aerospike.connect.outbound.ratelimiter.RateLimiter
import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.config.TlsConfig
import com.aerospike.connect.tls.reload.DynamicContext
import java.io.Closeable
import java.net.URI
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ObsoleteCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.ticker

/**
 * Construction starts the tend loop, so close() must be called to stop the ticker and the tend
 * thread.
 */
class GrpcClientPool(
    private val url: String,
    private val destinationConfig: EspOutboundDestinationConfig,
    private val destinationId: String,
    private val rateLimiter: RateLimiter<Unit>,
    private val executorService: Executor,
    private val userAgent: String,
    private val tlsContextLoader: TlsContextLoader,
    private val outboundMetrics: OutboundMetrics
) : Closeable {
    /**
     * Emits every TEND_INTERVAL ms with no initial delay; each element triggers one tend pass, and
     * cancelling it in close() ends the loop in tendChannels.
     */
    @OptIn(ObsoleteCoroutinesApi::class)
    private val tickerChannel = ticker(TEND_INTERVAL, 0)
    /**
     * Slot array sized by maxConnectionsPerEndpoint, where a null entry is a free slot. Slots are
     * filled and emptied by the tend thread or the close task.
     */
    private val clients = arrayOfNulls<GrpcClient>(destinationConfig.maxConnectionsPerEndpoint)
    /**
     * Clients taken out of service, each stamped with a nanoTime one second ahead, stay open here
     * until isReadyToClose reports true.
     */
    private val forExpiry: MutableList<ExpiredClient> = mutableListOf()
    private val tendExecutor = Executors.newSingleThreadExecutor()
    private val tendScope =
        CoroutineScope(tendExecutor.asCoroutineDispatcher() + SupervisorJob())
    /**
     * Counts tend passes so pending counts are logged once per 100 passes, about every 10 s at the
     * 100 ms interval.
     */
    private var clientPendingCountCounter = 0
    /**
     * Shared by every client built while certificate refresh is configured; created lazily in
     * getSslContext and closed in close().
     */
    private var dynamicSslContext: DynamicContext<SslContext?>?=null

    companion object {
        private val log = KotlinLogging.logger {}
        const val TEND_INTERVAL = 100L
        const val CLIENT_BROWN_OUT_PERIOD_NANOS = 1_000_000_000 //equivalent to 1s
        /**
         * Share of active clients near their limit (0.8) at which the pool is treated as
         * overloaded.
         */
        const val TOLERABLE_OVERLOAD_FACTOR = .8
    }

    init {
        tendScope.launch {tendChannels()}
    }

    private var next = 0

    /**
     * Scans slots from index 0 and returns the first that canAccept, so lower slots are preferred;
     * otherwise it waits one tend interval and rescans. If none becomes available within
     * callTimeout, withTimeout throws TimeoutCancellationException.
     */
    suspend fun getClient(): GrpcClient = withTimeout(destinationConfig.callTimeout) {
        while (true) {
            val client = clients.find{it?.canAccept() == true}
            if (client != null) return@withTimeout client
            delay(TEND_INTERVAL)
        }
        @Suppress("UNREACHABLE_CODE") // falsely triggers because of while(true) loop.
        throw AssertionError("This code is unreachable, only required to enable exceeding threshold scenario")
    }

    /**
     * Cleanup is queued on the tend executor, so it runs on the same thread as tending and after
     * any pass already queued; shutdown still lets the queued task finish. A second call skips the
     * cleanup because the executor is already shut down.
     */
    override fun close() {
        tickerChannel.cancel()
        if (!tendExecutor.isShutdown) {
            tendExecutor.execute {
                clients.forEachIndexed { index, client ->
                    client?.close()
                    clients[index] = null
                }
                forExpiry.forEach { it.grpcClient.close() }
                forExpiry.clear()
            }
            tendExecutor.shutdown()
        }
        dynamicSslContext?.close()
    }

    private suspend fun tendChannels() {
        for (tick in tickerChannel) {
            // Exceptions are logged and swallowed so one failed pass, such as a failed client
            // creation, does not end the loop.
            try {
                tendIteration()
            } catch (e: Exception) {
                log.warn(e) { "Error tending GRPC channels" }
            }
        }
    }

    private fun tendIteration() {
        clientPendingCountCounter++
        var currentActiveClients = 0
        var overloadedClientCount = 0
        clients.forEachIndexed{ index, client ->
            if(client != null){
                if (client.hasExpired()) {
                    clients[index] = null
                    forExpiry.add(ExpiredClient(client, System.nanoTime() + CLIENT_BROWN_OUT_PERIOD_NANOS))
                } else{
                    currentActiveClients ++
                    if(client.isApproachingLimit()){
                        overloadedClientCount++
                    }
                }
                // The counter is reset inside the loop, but 0 % 100 is still 0, so every later
                // client in the same pass also logs.
                if(clientPendingCountCounter % 100 == 0) {
                    log.debug{"client-${index} pending count for dc ${destinationId} : ${client.pendingCount()}"}
                    clientPendingCountCounter = 0
                }
            }
        }

        // tend for create
        val clientsOverloaded = overloadedClientCount >= TOLERABLE_OVERLOAD_FACTOR * currentActiveClients
        // Example: 5 active clients with 4 near their limit gives 4 >= 4.0, so a client is added
        // if a slot is free. With no active clients 0 >= 0 holds, but the minimum check already
        // covers that case. At most one client is created per pass, into the lowest free slot.
        if(currentActiveClients < destinationConfig.minConnectionsPerEndpoint ||
            (currentActiveClients < clients.size && (clientsOverloaded || rateLimiter.highWaterMarkBreached()))){
            for (index in clients.indices) {
                if(clients[index] == null) {
                    clients[index] = createClient()
                    currentActiveClients ++
                    break
                }
            }
        }
        // Expired clients are closed only once isReadyToClose is true; removing through the
        // iterator keeps the iteration valid while the list shrinks.
        forExpiry.also { list ->
            val iterator = list.iterator()
            while (iterator.hasNext()) {
                val client = iterator.next()
                if (client.isReadyToClose()) {
                    client.grpcClient.close()
                    iterator.remove()
                }
            }
        }
    }

    private fun createClient(): GrpcClient {
        val uri = URI(url)
        val host = uri.host
        val port = when (uri.port) {
            -1 -> if (uri.scheme.contains("https")) 443 else 80
            else -> uri.port
        }
        val builder: NettyChannelBuilder = NettyChannelBuilder.forAddress(host, port)
        if (!uri.scheme.contains("https")) {
            builder.usePlaintext()
        }

        destinationConfig.tlsConfig?.let { tlsConfig ->
            builder.sslContext(getSslContext(tlsConfig))
        }

        builder.withOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, destinationConfig.connectTimeout.toInt())
        builder.userAgent(userAgent)

        // Use the shared executor.
        builder.executor(executorService)
        // Disable gRPC's built-in retry mechanism.
        builder.disableRetry()

        //TODO: do we need to configure with some default values eg 30sec, or expose it as variable
        builder.idleTimeout(30, TimeUnit.SECONDS)
            .perRpcBufferLimit(128L * 1024 * 1024)
            .flowControlWindow(32 * 1024 * 1024)
            .maxInboundMessageSize(32 * 1024 * 1024)

        val managedChannel = builder.build()

        val path = uri.path.replace("^/".toRegex(), "")
        return GrpcClient(
            path,
            managedChannel,
            getInterceptorChannel(managedChannel),
            destinationConfig,
            outboundMetrics
        )
    }

    /**
     * With certRefreshIntervalMs set, all clients reuse one DynamicContext and receive whatever
     * context it currently holds; otherwise each call builds a new static context.
     */
    private fun getSslContext(tlsConfig : TlsConfig): SslContext?{
        val sslContext = if(tlsConfig.certRefreshIntervalMs != null){
            if(dynamicSslContext == null){
                log.info{"Creating dynamic SSL context for gRPC with certificate refresh for " +
                        "tls config=$tlsConfig"}
                val initialSslContext = createStaticSslContext(tlsConfig)
                dynamicSslContext = object : DynamicContext<SslContext?>(tlsConfig, initialSslContext){
                        override fun createContext(tlsConfig: TlsConfig): SslContext? {
                            return createStaticSslContext(tlsConfig)
                        }
                }
            }
            dynamicSslContext!!.getSslContext()
        }else{
            log.info{"Creating static SSL context for gRPC for " +
                    "tls config=$tlsConfig"}
            createStaticSslContext(tlsConfig)
        }
        return sslContext
    }

    /**
     * Only the first trust manager from the factory is used; trust, key and cipher settings are
     * applied only when present in the config.
     */
    private fun createStaticSslContext(tlsConfig: TlsConfig): SslContext {
        val sslContextBuilder = GrpcSslContexts.forClient().protocols(tlsConfig.protocols)

        tlsConfig.trustStore?.let { trustStoreHandle ->
            val trustManagerFactory =
                tlsContextLoader.createTrustManagerFactory(trustStoreHandle)
            sslContextBuilder.trustManager(trustManagerFactory.trustManagers[0])
        }
        tlsConfig.keyStore?.let { keyStoreHandle ->
            val keyManagerFactory =
                tlsContextLoader.createKeyManagerFactory(keyStoreHandle)
            sslContextBuilder.keyManager(keyManagerFactory.keyManagerFactory)
        }
        tlsConfig.ciphers?.let{
            sslContextBuilder.ciphers(it)
        }
        return sslContextBuilder.build()
    }

    private fun getInterceptorChannel(channel: Channel): Channel{
        val interceptorList = arrayOf(
            object : ClientInterceptor {
                override fun <ReqT : Any, RespT : Any> interceptCall(
                    method: MethodDescriptor<ReqT, RespT>,
                    callOptions: CallOptions,
                    next: Channel
                ): ClientCall<ReqT, RespT> {
                    // Every call through this channel must carry the headers option; if it is
                    // absent, the !! throws NullPointerException when the call is created.
                    val headers = callOptions.getOption(GrpcHttpService.headersKey)!!
                    return HeaderAttachingClientCall<ReqT, RespT>(headers, next.newCall(method, callOptions))
                }
            }
        )
        return ClientInterceptors.intercept(channel, *interceptorList)
    }

    private class HeaderAttachingClientCall<ReqT, RespT>(
        private val headers: Array<Pair<String, String>>,
        call: ClientCall<ReqT, RespT>?
    ) : ForwardingClientCall.SimpleForwardingClientCall<ReqT, RespT>(call) {
        /**
         * Configured headers are wrapped as ASCII keys and merged into the caller's metadata just
         * before the call starts, so they are sent alongside any headers already present.
         */
        override fun start(responseListener: Listener<RespT>, headers: Metadata) {
            val metadata = Metadata()
            this.headers.forEach { pair: Pair<String, String> ->
                metadata.put(
                    Metadata.Key.of(pair.first, Metadata.ASCII_STRING_MARSHALLER),
                    pair.second
                )
            }
            headers.merge(metadata)
            super.start(responseListener, headers)
        }
    }
}
