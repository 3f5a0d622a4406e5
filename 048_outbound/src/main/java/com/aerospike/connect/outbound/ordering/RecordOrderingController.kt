/*
 * Serialises handling of a record by locking its digest in a LutCache shared per port and
 * namespace. Both tryLock and unlock look up the dispatch configs for the record's port, namespace
 * and set. They skip locking when the record has no last update time or when no matching config
 * enables ordering. A successful tryLock should be followed by unlock with the same port and key.
 */
package com.aerospike.connect.outbound.ordering

import com.aerospike.connect.data.Key
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.config.XdrExchangeDispatchConfig
import com.github.benmanes.caffeine.cache.Caffeine
import jakarta.inject.Inject
import jakarta.inject.Singleton
import java.util.Base64

@Singleton
class RecordOrderingController @Inject constructor(
    private val config: OutboundConfig,
    private val metricRegistry: AerospikeMetricRegistry
) {
    companion object {
        private val log = KotlinLogging.logger {}
    }

    /**
     * The set is left out, so all sets of a namespace on one port share one LutCache.
     */
    private data class LutCacheKey(val port: Int, val namespace: String)

    private val lutCaches = Caffeine.newBuilder()
        .build<LutCacheKey, LutCache>()

    /**
     * The Long comes from LutCache.tryLock; when ordering is skipped, the record counts as locked
     * with -1.
     */
    suspend fun tryLock(port: Int, key: Key): Pair<Boolean, Long> {
        val lutMillis = key.lastUpdateTimeMs
        if (lutMillis == null) {
            log.trace { "${toLogString(port, key)} locked, lut is missing" }
            return Pair(true, -1)
        }

        val cache = getLutCache(port, key) ?: run {
            log.trace { "${toLogString(port, key)} locked, record ordering disabled" }
            return Pair(true, -1)
        }

        return cache.tryLock(key.digest, lutMillis).also {
            log.trace { "try to lock ${toLogString(port, key)}, locked=$it" }
        }
    }

    suspend fun unlock(port: Int, key: Key) {
        if (key.lastUpdateTimeMs == null) {
            log.trace { "${toLogString(port, key)} unlocked, lut is missing" }
            return
        }

        val cache = getLutCache(port, key) ?: run {
            log.trace { "${toLogString(port, key)} unlocked, record ordering disabled" }
            return
        }
        cache.unlock(key.digest)
        log.trace { "unlocked ${toLogString(port, key)}" }
    }

    private fun getLutCache(port: Int, key: Key): LutCache? {
        val orderingConfigs = config.getXdrExchangeDispatchConfig(
            port = port,
            namespace = key.namespace,
            set = key.set
        ).filter {
            // A config with no recordOrdering section counts as disabled.
            it.recordOrdering?.enable == true
        }

        if (orderingConfigs.isEmpty()) {
            return null
        }

        // The cache is built only on the first call for this port and namespace, and later config
        // changes don't replace it.
        return lutCaches.get(LutCacheKey(port, key.namespace)) {
            createLutCache(
                orderingConfigs = orderingConfigs,
                port = port,
                key = key
            )
        }
    }

    private fun toLogString(port: Int, key: Key): String {
        // The digest is raw bytes, so Base64 makes it printable in logs.
        val digest = Base64.getEncoder().encodeToString(key.digest)
        return "record(port=$port, namespace=${key.namespace}, set=${key.set}, digest=$digest)"
    }

    /**
     * This is called only with a non-empty list, so reduce cannot throw. It keeps the higher TTL
     * and, on a tie, the later config; for example, TTLs 30 and 60 give 60.
     */
    private fun createLutCache(
        orderingConfigs: List<XdrExchangeDispatchConfig>,
        port: Int,
        key: Key
    ): LutCache {
        // Use the enabled config with the longest LUT cache TTL.
        val recordOrderingConfig = orderingConfigs.map { it.recordOrdering!! }.reduce { a, b ->
            if (a.lutCacheTtlSeconds > b.lutCacheTtlSeconds) a else b
        }

        log.info {
            "created LUT cache for port=$port, namespace=${key.namespace}, ttl=${recordOrderingConfig.lutCacheTtlSeconds}"
        }
        return LutCache(
            port = port,
            namespace = key.namespace,
            recordOrderingConfig = recordOrderingConfig,
            metricRegistry = metricRegistry
        )
    }
}
