/*
 * Tracks, per record digest, the last update time (LUT) seen and whether the record is currently
 * locked, so that work on one record can be ordered by LUT. tryLock takes the lock when there is
 * no entry, or when the entry is unlocked and its LUT is not newer than the caller's. It refuses
 * at once when the cached LUT is newer, and otherwise retries while another holder keeps the lock.
 * unlock turns a held entry back into an unlocked one. Each check-and-put runs under a mutex
 * chosen from the digest hash, so concurrent coroutines working on the same digest are serialized.
 */
package com.aerospike.connect.outbound.ordering

import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.metrics.AerospikeMetricRegistry
import com.codahale.metrics.Counter
import com.codahale.metrics.Gauge
import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.Expiry
import com.github.benmanes.caffeine.cache.Scheduler
import java.util.Base64
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cache for LUT and lock info. It is also used to maintain record locks. Access to an entry is guarded by a [Mutex]
 * selected from the digest hash, locked using [withLock]. Record locks are released with the [unlock] function.
 */
class LutCache(
    private val port: Int,
    private val namespace: String,
    private val recordOrderingConfig: RecordOrderingConfig,
    metricRegistry: AerospikeMetricRegistry,
) {
    companion object {
        /**
         * One daemon thread, shared by every LutCache instance, lets Caffeine evict expired
         * entries without waiting for cache reads or writes, and it does not keep the JVM alive.
         */
        private val maintenanceScheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "LutCacheMaintenance").apply { isDaemon = true }
        }

        private val log = KotlinLogging.logger {}
    }

    /**
     * A raw ByteArray compares by identity, so two digests with equal bytes would become separate
     * keys; equals and hashCode compare contents, and toString gives Base64 for log lines.
     */
    private data class Digest(val digest: ByteArray) {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as Digest

            return digest.contentEquals(other.digest)
        }

        override fun hashCode(): Int {
            return digest.contentHashCode()
        }

        override fun toString() = Base64.getEncoder().encodeToString(digest)
    }

    /**
     * toUnlocked copies creationTimeMillis, so an unlocked entry's TTL counts from when the lock
     * was taken, not from when it was released.
     */
    private data class State(
        val lutMillis: Long,
        val locked: Boolean,
        val creationTimeMillis: Long
    ) {
        fun toUnlocked(): State = this.copy(locked = false)

        companion object {
            fun newLockedInstance(lutMillis: Long): State = State(
                lutMillis = lutMillis,
                locked = true,
                creationTimeMillis = System.currentTimeMillis()
            )
        }
    }

    private class Expirer(
        private val port: Int,
        private val namespace: String,
        ttlSeconds: Int,
    ) : Expiry<Digest, State> {

        private val ttlMillis = TimeUnit.SECONDS.toMillis(ttlSeconds.toLong())

        companion object {
            /**
             * Expiry duration for locked entries, long enough that they are effectively never evicted.
             */
            val NEVER_EXPIRES_NANOS = TimeUnit.DAYS.toNanos(30)
            const val EXPIRE_NOW_NANOS = 0L
        }

        override fun expireAfterCreate(
            key: Digest,
            value: State,
            currentTime: Long,
        ): Long = calculateExpiry(key, value)

        // always expire according to the create-time.
        override fun expireAfterUpdate(
            key: Digest,
            value: State,
            currentTime: Long,
            currentDuration: Long,
        ): Long = calculateExpiry(key, value)

        private fun calculateExpiry(
            key: Digest,
            value: State,
        ): Long {
            // A locked entry must stay cached, because a missing entry lets tryLock grant the lock
            // to another caller.
            if (value.locked) {
                return NEVER_EXPIRES_NANOS
            }
            val now = System.currentTimeMillis()
            val expiryAt = value.creationTimeMillis + ttlMillis
            val expiryDuration = when {
                expiryAt <= now -> EXPIRE_NOW_NANOS
                // If the clock moved back, the remaining time can exceed the TTL, so it is capped;
                // with ttl 60000, creation 1000 and now 500, expiryAt is 61000, 60500 exceeds
                // 60000, and 60000 ms is used.
                expiryAt - now > ttlMillis -> {
                    log.warn { "clock has shifted more than $ttlMillis milliseconds into the past" }
                    TimeUnit.MILLISECONDS.toNanos(ttlMillis)
                }

                else -> TimeUnit.MILLISECONDS.toNanos(expiryAt - now)
            }
            log.trace {
                "record (port=$port, namespace=$namespace, digest=${key}) expiry-duration=$expiryDuration nanoseconds"
            }
            return expiryDuration
        }

        // keep expiry duration unchanged.
        override fun expireAfterRead(
            key: Digest,
            value: State,
            currentTime: Long,
            currentDuration: Long,
        ): Long = currentDuration
    }

    /**
     * Expirer sets the duration on create and on each put, while reads leave it unchanged.
     */
    private val cache: Cache<Digest, State> = Caffeine.newBuilder()
        .expireAfter(Expirer(port, namespace, recordOrderingConfig.lutCacheTtlSeconds))
        .scheduler(Scheduler.forScheduledExecutorService(maintenanceScheduler))
        .build()

    /**
     * Lazy, so the counter is registered only once some caller first has to wait.
     */
    private val cacheLockWaitCounter: Counter by lazy {
        metricRegistry.counter(
            "ordering-cache-lock-wait port=$port namespace=$namespace",
            true,
            "ordering-cache-lock-wait",
            listOf("namespace" to namespace, "port" to "$port")
        )
    }

    init {
        metricRegistry.gauge(
            "ordering-cache-entries port=$port namespace=$namespace",
            true,
            "ordering-cache-entries",
            listOf("namespace" to namespace, "port" to "$port")
        ) { Gauge { cache.estimatedSize() } }
    }

    /**
     * Striped locks: a digest always maps to the same mutex, but unrelated digests that share an
     * index also wait on each other.
     */
    private val mutexes = List(32634) { Mutex() }

    private fun getMutex(digest: ByteArray): Mutex {
        val hash = digest.contentHashCode()
        // hash % size lies strictly between -size and size, so abs gives a valid index; for
        // example, a hash of -5 gives -5, then 5.
        val index = abs(hash % mutexes.size)
        return mutexes[index]
    }

    /**
     * Tries to acquire the record lock, retrying up to [RecordOrderingConfig.maxRetries] times with a 10ms delay.
     * Returns whether the lock was acquired together with the latest known LUT.
     */
    suspend fun tryLock(keyDigest: ByteArray, lutMillis: Long): Pair<Boolean, Long> {
        val digest = Digest(keyDigest)
        var j = 0
        while (true) {
            // withLock is inline, so the returns inside it leave tryLock directly while still
            // releasing the mutex.
            val lut = getMutex(keyDigest).withLock {
                val currentState = cache.getIfPresent(digest)
                if (currentState == null) {
                    cache.put(digest, State.newLockedInstance(lutMillis))
                    return true to lutMillis
                }
                // A newer cached LUT means the caller's update is stale, so it fails without
                // retrying and reports the newer LUT.
                if (currentState.lutMillis > lutMillis) {
                    return false to (currentState.lutMillis)
                }
                if (!currentState.locked) {
                    cache.put(digest, State.newLockedInstance(lutMillis))
                    return true to lutMillis
                }
                log.trace {
                    "lock acquire failed for record(port=$port, namespace=$namespace, digest=$digest, lut=$lutMillis) with cache-entry=$currentState"
                }
                // The holder's LUT becomes the lambda result and is returned if the retries run
                // out.
                currentState.lutMillis // retry
            }

            // With maxRetries = 2, attempts run at j = 0, 1 and 2, giving three tries and two 10
            // ms delays before giving up.
            if (j++ >= recordOrderingConfig.maxRetries) {
                return false to (lut)
            }
            cacheLockWaitCounter.inc()
            log.trace { "sleeping for 10ms to acquire cache lock for $digest" }
            delay(10)
        }
    }

    /**
     * Throws RecordOrderingException when the entry is missing or already unlocked. The put
     * re-runs expiry from the original creation time, so an entry that was held longer than the
     * TTL expires at once after unlock.
     */
    suspend fun unlock(keyDigest: ByteArray) {
        val digest = Digest(keyDigest)
        getMutex(keyDigest).withLock {
            val currentState = cache.getIfPresent(digest)
            if (currentState != null && currentState.locked) {
                cache.put(digest, currentState.toUnlocked())
                return
            }
            log.debug {
                "trying to unlock a record(port=$port, namespace=$namespace, digest=$digest), whose lock is not held with cache-entry=$currentState"
            }
            throw RecordOrderingException("trying to unlock a record whose lock is not held")
        }
    }
}
