package com.aerospike.connect.esp.outbound.http.grpc

import com.aerospike.connect.esp.outbound.config.EspOutboundDestinationConfig
import com.aerospike.connect.outbound.ratelimiter.RateLimiter
import com.aerospike.connect.tls.TlsContextLoader
import com.aerospike.connect.tls.config.TlsConfig
import io.grpc.CallOptions
import io.grpc.Channel
import io.grpc.ClientCall
import io.grpc.ClientInterceptor
import io.grpc.ClientInterceptors
import io.grpc.ForwardingClientCall.SimpleForwardingClientCall
import io.grpc.Metadata
import io.grpc.MethodDescriptor
import io.grpc.netty.shaded.io.grpc.netty.GrpcSslContexts
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder
import io.grpc.netty.shaded.io.netty.channel.ChannelOption
import io.grpc.netty.shaded.io.netty.handler.ssl.SslContext
import java.io.Closeable
import java.net.URI
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.ticker

/**
 * Manages a pool of clients taking into account expired connections.
 *
 * This class is not thread safe.
 *
 * @param url URL as cpecified in the yaml which also includes the service and method path
 * @param destinationConfig config for the destination
 * @param rateLimiter rate limiter
 * @param executorService executors to run the gRPC client
 * @param userAgent user agent for gRPC calls
 * @param tlsContextLoader loader for the trust and key stores
 */
class GrpcClientPool(
    private val url: String,
    private val destinationConfig: EspOutboundDestinationConfig,
    private val rateLimiter: RateLimiter<Unit>,
    private val executorService: Executor,
    private val userAgent: String,
    private val tlsContextLoader: TlsContextLoader
) : Closeable {

    private var next = 0
    /**
     * With no initial delay, the first tend runs immediately and creates the first client.
     */
    private val tickerChannel: ReceiveChannel<Unit> = ticker(delayMillis = TEND_INTERVAL, initialDelayMillis = 0L)
    /**
     * The size is fixed at maxConnectionsPerEndpoint, and a null slot is free for a new client.
     */
    private val clients: Array<GrpcClient?> = arrayOfNulls(destinationConfig.maxConnectionsPerEndpoint)
    private var activeClientCount = 0
    private val forExpiry = arrayListOf<ExpiredClient>()

    private val tendExecutor = Executors.newSingleThreadExecutor()

    private val tendScope = CoroutineScope(tendExecutor.asCoroutineDispatcher() + SupervisorJob())

    init {
        tendScope.launch { tendChannels() }
    }

    /**
     * Gets the next client in the pool and if none available suspends function till one is available
     * gracefully within call timeout.
     *
     * @return GRPCClient
     * @throws [TimeoutCancellationException] when there isn't a client available within the [destinationConfig.callTimeout ]
     */
    suspend fun getClient(): GrpcClient {
        return withTimeout(destinationConfig.callTimeout) {
            var client: GrpcClient? = null
            while (true) {
                if (activeClientCount > 0) {
                    // Increment index by 1 and get index to use for client selection
                    val index = abs(next++ % activeClientCount)
                    // Pick the (index + 1)-th non-null client, wrapping around the array if needed
                    var nonNullCount = 0
                    // The tend coroutine may null out slots after activeClientCount was read, so
                    // there can be fewer non-null clients than index + 1. The scan then repeats
                    // over the array, continuing the count, until it reaches the (index + 1)-th
                    // non-null client.
                    while (nonNullCount <= index) {
                        for (temp in clients) {
                            if (temp != null && ++nonNullCount > index) {
                                client = temp
                                break
                            }
                        }
                        // If every slot is empty, the count never grows and this loop would spin
                        // forever, so it gives up and waits one tend interval.
                        if (nonNullCount == 0) {
                            break
                        }
                    }
                    if (client != null) {
                        break
                    }
                }
                delay(TEND_INTERVAL)
            }
            // This is reached only after a break with client set; otherwise withTimeout cancels
            // the wait.
            client!!
        }
    }

    override fun close() {
        // Cancelling the ticker ends the for loop in tendChannels.
        tickerChannel.cancel()
        // Cleanup runs on the single tend thread so it never interleaves with tendChannels
        // touching clients and forExpiry. The executor is shut down last, from inside that same
        // task.
        tendScope.launch {
            clients.forEachIndexed { index, grpcClient ->
                grpcClient?.close()
                clients[index] = null
            }
            activeClientCount = 0
            forExpiry.forEach { it.grpcClient.close() }
            forExpiry.clear()
            tendExecutor.shutdown()
        }
    }

    private suspend fun tendChannels() {
        for (ignored in tickerChannel) {
            var currentActiveClients = 0

            // For each client. If client has expired add it to forExpiry along with the brown out time.
            // If client is active increment currentActiveClients.
            clients.forEachIndexed { index, grpcClient ->
                grpcClient?.let {
                    if (it.hasExpired()) {
                        clients[index] = null
                        // Expired clients are not closed at once. They stay open for the brown-out
                        // second, nanoTime plus 1_000_000_000, so calls already using them can
                        // finish.
                        forExpiry.add(ExpiredClient(it, System.nanoTime() + CLIENT_BROWN_OUT_PERIOD_NANOS))
                    } else {
                        currentActiveClients++
                    }
                }
            }
            // Keep note of active clients so we don't need to run tend cycle each time we need a connection
            activeClientCount = currentActiveClients

            // If no client is active, or the rate limiter's high water mark is breached and the pool
            // isn't full yet, add one client to the first free slot.
            if ((currentActiveClients == 0) ||
                (currentActiveClients < clients.size && rateLimiter.highWaterMarkBreached())
            ) {
                // At most one client is added per tick, so the pool grows by at most one
                // connection every TEND_INTERVAL milliseconds.
                for (i in clients.indices) {
                    if (clients[i] == null) {
                        clients[i] = createClient()
                        currentActiveClients++
                        activeClientCount++
                        break
                    }
                }
            }
            // For each client in forExpiry. If it is ready to close call close and remove it. Continue
            // till iterator is done.
            val iterator = forExpiry.listIterator()
            while (iterator.hasNext()) {
                val expired = iterator.next()
                if (expired.isReadyToClose()) {
                    expired.grpcClient.close()
                    iterator.remove()
                }
            }
        }
    }

    private fun createClient(): GrpcClient {
        val uri = URI(url)
        val host = uri.host
        var port = uri.port

        port = if (port == -1) {
            // if scheme/protocol is https but there's no port specified, use 443 otherwise 80
            if (uri.scheme.contains(other = "https")) 443 else 80
        } else {
            port
        }

        // Create and build NettyChannelBuilder with configured properties
        val channelBuilder = NettyChannelBuilder.forAddress(host, port)

        // Any scheme not containing "https" gets a plaintext channel.
        if (!uri.scheme.contains("https")) {
            // If not https, use plain text
            channelBuilder.usePlaintext()
        }

        destinationConfig.tlsConfig?.let {
            channelBuilder.sslContext(getSslContext(it))
        }

        channelBuilder.withOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, destinationConfig.connectTimeout.toInt())
        channelBuilder.keepAliveWithoutCalls(true)
        channelBuilder.userAgent(userAgent)
        channelBuilder.executor(executorService)
        channelBuilder.disableRetry()

        val channel = channelBuilder.build()
        val interceptorChannel = getInterceptorChannel(channel)

        // Only one leading slash is removed, so "/pkg.Service/Method" becomes
        // "pkg.Service/Method".
        val strippedPath = uri.path.replace(Regex("^/"), "")

        return GrpcClient(
            strippedPath,
            channel,
            interceptorChannel,
            destinationConfig.connectionExpireTimeNanos
        )
    }

    private fun getSslContext(tlsConfig: TlsConfig): SslContext {
        val sslContextBuilder = GrpcSslContexts.forClient()
            .protocols(tlsConfig.protocols)

        tlsConfig.trustStore?.let {
            // Only the first trust manager from the factory is used.
            sslContextBuilder.trustManager(tlsContextLoader.createTrustManagerFactory(trustStoreInfo = it).trustManagers[0])
        }

        tlsConfig.keyStore?.let {
            sslContextBuilder.keyManager(tlsContextLoader.createKeyManagerFactory(keyStoreInfo = it).keyManagerFactory)
        }

        tlsConfig.ciphers?.let {
            sslContextBuilder.ciphers(it.toList())
        }

        return sslContextBuilder.build()
    }

    private fun getInterceptorChannel(channel: Channel): Channel {
        // Attaches the headers passed in the call options to every gRPC request.
        return ClientInterceptors.intercept(channel, object : ClientInterceptor {
            override fun <ReqT, RespT> interceptCall(
                method: MethodDescriptor<ReqT, RespT>,
                callOptions: CallOptions,
                next: Channel
            ): ClientCall<ReqT, RespT> {
                val headers = callOptions.getOption(GrpcHttpService.headersKey)
                return HeaderAttachingClientCall(headers, next.newCall(method, callOptions))
            }
        })
    }

    internal class HeaderAttachingClientCall<ReqT, RespT>(
        private val headers: Array<Pair<String, String>>,
        call: ClientCall<ReqT, RespT>?
    ) :
        SimpleForwardingClientCall<ReqT, RespT>(call) {
        override fun start(responseListener: ClientCall.Listener<RespT>, headers: Metadata) {
            val metadata = Metadata()
            this.headers.forEach {
                // Metadata.Key.of lowercases the name. With the ASCII marshaller, a name ending in
                // "-bin" is rejected.
                metadata.put(Metadata.Key.of(it.first, Metadata.ASCII_STRING_MARSHALLER), it.second)
            }
            // The configured headers are added to the call's own headers, not put in place of
            // them.
            headers.merge(metadata)
            super.start(responseListener, headers)
        }
    }

    companion object {
        /**
         * This is in milliseconds. It sets both the tend period and the polling delay in
         * getClient.
         */
        const val TEND_INTERVAL = 100L
        const val CLIENT_BROWN_OUT_PERIOD_NANOS = 1_000_000_000
    }
}
