// Stand-in for the Aerospike Java client class com.aerospike.client.policy.WritePolicy, kept in memory in this process.
package com.aerospike.client.policy;

public class WritePolicy extends Policy {
    public RecordExistsAction recordExistsAction = RecordExistsAction.UPDATE;
    public GenerationPolicy generationPolicy = GenerationPolicy.NONE;
    public int generation;
    /** Seconds to live: 0 namespace default, -1 never expire, -2 keep the record's expiration. */
    public int expiration;
    public boolean durableDelete;
    public boolean xdr;
}
