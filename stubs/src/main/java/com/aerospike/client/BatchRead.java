// Stand-in for the Aerospike Java client class com.aerospike.client.BatchRead, kept in memory in this process.
package com.aerospike.client;

public final class BatchRead {
    public final Key key;
    public final String[] binNames;
    public final boolean readAllBins;
    /** Set by the batch get; null when the record does not exist. */
    public Record record;

    public BatchRead(Key key, String[] binNames) {
        this.key = key;
        this.binNames = binNames;
        this.readAllBins = false;
    }

    public BatchRead(Key key, boolean readAllBins) {
        this.key = key;
        this.binNames = null;
        this.readAllBins = readAllBins;
    }

    @Override
    public String toString() {
        return key + ":" + record;
    }
}
