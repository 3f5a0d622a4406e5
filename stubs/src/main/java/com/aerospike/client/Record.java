// Stand-in for the Aerospike Java client class com.aerospike.client.Record, kept in memory in this process.
package com.aerospike.client;

import java.util.Map;

public final class Record {
    /** Bin name to value: Long, Double, String, byte[], Boolean, List, Map, or a Value for other particle types. */
    public final Map<String, Object> bins;
    public final int generation;
    /** Expiration in seconds since 2010-01-01 UTC; 0 means never. */
    public final int expiration;

    public Record(Map<String, Object> bins, int generation, int expiration) {
        this.bins = bins;
        this.generation = generation;
        this.expiration = expiration;
    }

    public Object getValue(String name) {
        return bins == null ? null : bins.get(name);
    }

    @Override
    public String toString() {
        return "(gen:" + generation + "),(exp:" + expiration + "),(bins:" + bins + ")";
    }
}
