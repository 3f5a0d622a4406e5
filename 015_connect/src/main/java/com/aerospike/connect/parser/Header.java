/*
 * Holds the decoded header values of a record message (generation, time to live, last update time,
 * field and op counts) and the info2 flag byte that the delete checks read.
 */
package com.aerospike.connect.parser;

class Header {
    /**
     * Bit masks tested against info2: value 2 marks a delete and value 16 a durable delete, so
     * info2 0x12 makes both isDelete and isDurableDelete true.
     */
    private final byte INFO2_DELETE = 1 << 1;
    private final byte INFO2_DURABLE_DELETE = 1 << 4;

    private byte info2;
    private int generation;
    private int ttl;
    private int lut;
    private short noFields;
    private short noOps;

    public Header() {
    }

    public void setGeneration(int generation) {
        this.generation = generation;
    }

    public int getGeneration() {
        return generation;
    }

    public void setTimeToLive(int ttl) {
        this.ttl = ttl;
    }

    public int getTimeToLive() {
        return ttl;
    }

    public void setLastUpdateTime(int lut) {
        this.lut = lut;
    }

    public int getLastUpdateTime() {
        return lut;
    }

    public void setNumberOfFields(short noFields) {
        this.noFields = noFields;
    }

    public short getNumberOfFields() {
        return noFields;
    }

    public void setNumberOfOps(short noOps) {
        this.noOps = noOps;
    }

    public short getNumberOfOps() {
        return noOps;
    }

    public void setInfo2(byte info2) {
        this.info2 = info2;
    }

    public boolean isDelete() {
        return (info2 & INFO2_DELETE) != 0;
    }

    public boolean isDurableDelete() {
        return (info2 & INFO2_DURABLE_DELETE) != 0;
    }
}
