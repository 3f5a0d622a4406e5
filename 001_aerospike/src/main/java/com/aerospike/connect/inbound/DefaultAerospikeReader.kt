/*
 * Forwards every AerospikeReader read to an AerospikeClient fetched from the injected provider on
 * each call, passing the policy, keys and bin names through unchanged.
 */
package com.aerospike.connect.inbound

import com.aerospike.client.AerospikeClient
import com.aerospike.client.BatchRead
import com.aerospike.client.Key
import com.aerospike.client.Record
import com.aerospike.client.policy.BatchPolicy
import com.aerospike.client.policy.Policy
import jakarta.inject.Inject
import javax.inject.Provider

class DefaultAerospikeReader @Inject constructor(
    private val aerospikeClientProvider: Provider<AerospikeClient>,
) : AerospikeReader {
    @Deprecated("Deprecated in Java")
    override fun getRecord(key: Key?): Record? {
        // Reads with a null policy, so the client applies its own default read policy.
        return aerospikeClientProvider.get().get(null, key)
    }

    override fun get(policy: Policy?, key: Key?): Record? {
        return aerospikeClientProvider.get().get(policy, key)
    }

    override fun get(policy: Policy?, key: Key?, vararg binNames: String?): Record? {
        return aerospikeClientProvider.get().get(policy, key, *binNames)
    }

    /**
     * The batch read returns nothing; the client stores each result on the matching BatchRead
     * entry of the given list.
     */
    override fun get(policy: BatchPolicy?, records: MutableList<BatchRead>?) {
        aerospikeClientProvider.get().get(policy, records)
    }

    override fun get(policy: BatchPolicy?, keys: Array<out Key?>?): Array<Record>? {
        return aerospikeClientProvider.get().get(policy, keys)
    }

    override fun get(policy: BatchPolicy?, keys: Array<out Key?>?, vararg binNames: String?): Array<Record>? {
        return aerospikeClientProvider.get().get(policy, keys, *binNames)
    }
}
