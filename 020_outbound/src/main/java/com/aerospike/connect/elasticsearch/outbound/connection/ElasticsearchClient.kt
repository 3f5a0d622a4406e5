/*
 * Builds one asynchronous Elasticsearch client when the object is constructed and closes its
 * transport on close. The constructor first picks a RestClient builder for a cloud id or a node
 * list. It then applies headers, authentication, TLS, connection pool and request settings to that
 * builder through callbacks, and builds it. The result is wrapped in a Jackson-backed transport,
 * with extra headers and parameters added when transport options are configured. The callbacks are
 * registered before build(), and build() is where they are applied.
 */
package com.aerospike.connect.elasticsearch.outbound.connection

import co.elastic.clients.elasticsearch.ElasticsearchAsyncClient
import co.elastic.clients.json.jackson.JacksonJsonpMapper
import co.elastic.clients.transport.ElasticsearchTransport
import co.elastic.clients.transport.rest_client.RestClientTransport
import com.aerospike.connect.elasticsearch.outbound.config.ElasticsearchAuthenticationType
import com.aerospike.connect.elasticsearch.outbound.config.ElasticsearchAuthenticationTypeApiKey
import com.aerospike.connect.elasticsearch.outbound.config.ElasticsearchAuthenticationTypeBasic
import com.aerospike.connect.elasticsearch.outbound.config.ElasticsearchAuthenticationTypeNone
import com.aerospike.connect.elasticsearch.outbound.config.ElasticsearchAuthenticationTypeToken
import com.aerospike.connect.elasticsearch.outbound.config.ElasticsearchClientConfig
import com.aerospike.connect.elasticsearch.outbound.config.ElasticsearchClusterTypeCloud
import com.aerospike.connect.elasticsearch.outbound.config.ElasticsearchClusterTypeOnPrem
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.tls.reload.SSLContextFactory
import jakarta.inject.Inject
import jakarta.inject.Singleton
import java.util.concurrent.TimeUnit
import kotlin.text.equals
import org.apache.http.HttpResponseInterceptor
import org.apache.http.client.CredentialsProvider
import org.apache.http.impl.nio.client.HttpAsyncClientBuilder
import org.apache.http.impl.nio.reactor.IOReactorConfig
import org.apache.http.message.BasicHeader
import org.elasticsearch.client.RestClient
import org.elasticsearch.client.RestClientBuilder

/**
 * As a singleton, every injection point gets the same client and so the same connection pool.
 */
@Singleton
class ElasticsearchClient @Inject constructor(
    private val sslContextFactory: SSLContextFactory,
    elasticsearchClientConfig: ElasticsearchClientConfig
) : AutoCloseable {

    companion object {
        private val log = KotlinLogging.logger {}
        /**
         * Name of the environment variable read while the HTTP client is built, not on each
         * request.
         */
        private const val DISABLE_HOSTNAME_VERIFICATION = "DISABLE_HOSTNAME_VERIFICATION"
    }

    /**
     * Assigned once in init. Callers send their requests through it, and close() shuts down the
     * transport beneath it.
     */
    val client: ElasticsearchAsyncClient

    init {
        // The when has no else branch, so it compiles only because these two cluster types are the
        // only subtypes the compiler knows. The node list is spread into varargs.
        val restClientBuilder = when (val clusterConfig = elasticsearchClientConfig.clusterConfig) {
            is ElasticsearchClusterTypeCloud -> RestClient.builder(clusterConfig.cloudId)
            is ElasticsearchClusterTypeOnPrem -> RestClient.builder(*clusterConfig.nodes.toTypedArray())
        }

        // This call also registers the HTTP client callback, through the authentication setup, so
        // the authentication header and TLS settings are in place before build().
        setDefaultHeaders(elasticsearchClientConfig, restClientBuilder)
        restClientBuilder.setCompressionEnabled(elasticsearchClientConfig.enableCompression)

        // A blank prefix, empty or whitespace only, is skipped, so requests keep the builder's
        // default of no prefix.
        if (elasticsearchClientConfig.pathPrefix.isNotBlank()) {
            restClientBuilder.setPathPrefix(elasticsearchClientConfig.pathPrefix)
        }

        restClientBuilder.setMetaHeaderEnabled(elasticsearchClientConfig.metaHeaderEnabled)
        restClientBuilder.setStrictDeprecationMode(elasticsearchClientConfig.strictDeprecationModeEnabled)

        setRequestConfig(elasticsearchClientConfig, restClientBuilder)

        // RestClientBuilder runs the registered request and HTTP client callbacks inside build(),
        // so every setting above must be applied before this line.
        val restClient = restClientBuilder.build()
        val transportClient = RestClientTransport(restClient, JacksonJsonpMapper())

        // TransportOptions are immutable, so the customized copy has to be handed to the client.
        val transportOptions = elasticsearchClientConfig.elasticsearchTransportOptions?.let { options ->
            transportClient
                .options()
                .with {
                    for ((name, value) in options.headers) {
                        it.addHeader(name, value)
                    }

                    for ((name, value) in options.parameters) {
                        it.setParameter(name, value)
                    }
                }
        }

        // The client and the RestClient share one transport, which close() later shuts down.
        client = ElasticsearchAsyncClient(transportClient, transportOptions)
    }

    /**
     * Sets the request config callback.
     *
     * @param elasticsearchClientConfig
     * @param restClientBuilder
     */
    private fun setRequestConfig(
        elasticsearchClientConfig: ElasticsearchClientConfig,
        restClientBuilder: RestClientBuilder
    ) {
        val elasticsearchRequestConfig = elasticsearchClientConfig.elasticsearchRequestConfig

        // With no request config, no callback is registered and the RestClient's own default
        // timeouts stay in effect.
        elasticsearchRequestConfig?.run {
            // Every field is copied from the config, null proxy or local address included, so
            // these values replace whatever defaults the RestClient had set on the request config.
            restClientBuilder.setRequestConfigCallback {
                it.setExpectContinueEnabled(elasticsearchRequestConfig.expectContinueEnabled)
                it.setProxy(elasticsearchRequestConfig.proxy)
                it.setLocalAddress(elasticsearchRequestConfig.localAddress)
                it.setStaleConnectionCheckEnabled(elasticsearchRequestConfig.staleConnectionCheckEnabled)
                it.setCookieSpec(elasticsearchRequestConfig.cookieSpec)
                it.setRedirectsEnabled(elasticsearchRequestConfig.redirectsEnabled)
                it.setRelativeRedirectsAllowed(elasticsearchRequestConfig.relativeRedirectsAllowed)
                it.setCircularRedirectsAllowed(elasticsearchRequestConfig.circularRedirectsAllowed)
                it.setMaxRedirects(elasticsearchRequestConfig.maxRedirects)
                it.setAuthenticationEnabled(elasticsearchRequestConfig.authenticationEnabled)
                it.setTargetPreferredAuthSchemes(elasticsearchRequestConfig.targetPreferredAuthSchemes)
                it.setProxyPreferredAuthSchemes(elasticsearchRequestConfig.proxyPreferredAuthSchemes)
                it.setConnectionRequestTimeout(elasticsearchRequestConfig.connectionRequestTimeout)
                it.setConnectTimeout(elasticsearchRequestConfig.connectTimeout)
                it.setSocketTimeout(elasticsearchRequestConfig.socketTimeout)
                it.setContentCompressionEnabled(elasticsearchRequestConfig.contentCompressionEnabled)
                it.setNormalizeUri(elasticsearchRequestConfig.normalizeUri)
            }
        }
    }

    /**
     * Sets the default headers on the [RestClientBuilder].
     *
     * @param elasticsearchClientConfig
     * @param restClientBuilder
     */
    private fun setDefaultHeaders(
        elasticsearchClientConfig: ElasticsearchClientConfig,
        restClientBuilder: RestClientBuilder
    ) {
        // The configured headers are copied into a mutable list so that the authentication setup
        // can append to it.
        val basicHeaderList =
            elasticsearchClientConfig.defaultHeaders.map { BasicHeader(it.key, it.value) }.toMutableList()
        // This must come before the next line, because toTypedArray captures the list at that
        // moment and an API key or token header added later would be lost.
        setupAuthenticationAndTls(elasticsearchClientConfig, basicHeaderList, restClientBuilder)
        restClientBuilder.setDefaultHeaders(basicHeaderList.toTypedArray())
    }

    /**
     * Sets [CredentialsProvider] if [ElasticsearchAuthenticationType] is [BASIC] or
     * adds the `Header` to the default headers for [TOKEN] and [API_KEY]. Also calls
     * the method to set the [HttpAsyncClientBuilder] fields, including [SSLContext].
     *
     * @param elasticsearchClientConfig
     * @param basicHeaderList
     * @param restClientBuilder
     */
    private fun setupAuthenticationAndTls(
        elasticsearchClientConfig: ElasticsearchClientConfig,
        basicHeaderList: MutableList<BasicHeader>,
        restClientBuilder: RestClientBuilder
    ) {
        // Every branch of the when registers an HTTP client callback, and each registration
        // replaces any earlier one. So a single callback carries both the authentication and the
        // shared TLS and pool settings.
        val authConfig: ElasticsearchAuthenticationType = elasticsearchClientConfig.authConfig

        when (authConfig) {
            is ElasticsearchAuthenticationTypeBasic -> {
                // Basic credentials go into a credentials provider rather than a header. The
                // callback must return the builder it was given.
                restClientBuilder.setHttpClientConfigCallback { hcb ->
                    hcb.setDefaultCredentialsProvider(authConfig.getAuthenticationPayload())
                    setHttpAsyncClientBuilderFields(hcb, elasticsearchClientConfig)
                    hcb
                }
            }

            is ElasticsearchAuthenticationTypeApiKey, is ElasticsearchAuthenticationTypeToken -> {
                // The API key or token payload is cast to a header. A payload of any other type
                // throws a ClassCastException while the client is constructed.
                basicHeaderList.add(authConfig.getAuthenticationPayload() as BasicHeader)
                restClientBuilder.setHttpClientConfigCallback { hcb ->
                    setHttpAsyncClientBuilderFields(hcb, elasticsearchClientConfig)
                    hcb
                }
            }

            is ElasticsearchAuthenticationTypeNone -> {
                restClientBuilder.setHttpClientConfigCallback { hcb ->
                    setHttpAsyncClientBuilderFields(hcb, elasticsearchClientConfig)
                    hcb
                }
            }
        }
    }

    /**
     * Sets [SSLContext] and other fields of [HttpAsyncClientBuilder].
     *
     * @param hcb
     * @param elasticsearchClientConfig
     */
    private fun setHttpAsyncClientBuilderFields(
        hcb: HttpAsyncClientBuilder,
        elasticsearchClientConfig: ElasticsearchClientConfig,
    ) {
        // Elasticsearch client config Tls not null implies TLS is enabled and user want to use TLS
        elasticsearchClientConfig.tlsConfig?.let {
            // Without a TLS config, no SSL context is set and the HTTP library's default is used.
            hcb.setSSLContext(sslContextFactory.createClientContext(it))
        }

        val disableHostnameVerificationProperty = System.getenv(DISABLE_HOSTNAME_VERIFICATION)

        // The comparison ignores case, so "TRUE" or "True" disables checking, while an unset
        // variable or any other value leaves it on.
        if (disableHostnameVerificationProperty?.equals("true", true) == true) {
            log.warn {
                "disabling hostname verification as $DISABLE_HOSTNAME_VERIFICATION environment variable is set to true"
            }
            // The verifier returns true for every host name and session, so a certificate is
            // accepted whatever host it names.
            hcb.setSSLHostnameVerifier { _, _ -> true }
        }

        // Limits for the connection pool, total and per route. The time to live is read as
        // milliseconds, so a value of 60000 retires a connection after one minute.
        hcb.setMaxConnTotal(elasticsearchClientConfig.maxConnTotal)
        hcb.setMaxConnPerRoute(elasticsearchClientConfig.maxConnPerRoute)
        hcb.setConnectionTimeToLive(elasticsearchClientConfig.connTimeToLiveMillis, TimeUnit.MILLISECONDS)
        hcb.setUserAgent(elasticsearchClientConfig.userAgent)

        // If Cookie Management is disabled, request and response cookies will be ignored by the client
        if (elasticsearchClientConfig.cookieManagementDisabled) hcb.disableCookieManagement()
        // If Authentication Caching is disabled cached authentication data will not be stored
        if (elasticsearchClientConfig.authCachingDisabled) hcb.disableAuthCaching()
        // If Connection State is enabled context data will be resued for execution within single context
        if (elasticsearchClientConfig.connectionStateDisabled) hcb.disableConnectionState()

        // In case the client builder is used to implement an HTTP proxy, you probably want to configure
        // specific ioThreadCount and connectTimeout (at least) on the Elasticsearch async client as well.
        hcb.setDefaultIOReactorConfig(
            IOReactorConfig.custom().setIoThreadCount(elasticsearchClientConfig.ioThreadCount).build()
        )
        // Tag every response with the product header the Elasticsearch client checks for.
        hcb.addInterceptorLast(HttpResponseInterceptor { response, _ ->
            response.addHeader("X-Elastic-Product", "Elasticsearch")
        })
    }

    /**
     * Closing the transport closes the underlying RestClient, so the shared client cannot send
     * requests afterwards.
     */
    override fun close() {
        (client._transport() as ElasticsearchTransport).close()
    }
}
