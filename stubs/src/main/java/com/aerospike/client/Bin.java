// Stand-in for the Aerospike Java client class com.aerospike.client.Bin, kept in memory in this process.
package com.aerospike.client;

import java.util.Objects;

public final class Bin {
    public final String name;
    public final Value value;

    public Bin(String name, Value value) {
        this.name = name;
        this.value = value;
    }

    public Bin(String name, Object value) {
        this(name, Value.get(value));
    }

    /** Bytes of the given particle type. */
    public Bin(String name, byte[] value, int type) {
        this(name, new Value.BytesValue(value, type));
    }

    /** Bytes of the given particle type, given as a byte. */
    public Bin(String name, byte[] value, byte type) {
        this(name, value, type & 0xff);
    }

    public static Bin asGeoJSON(String name, String value) {
        return new Bin(name, new Value.GeoJSONValue(value));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Bin bin && Objects.equals(name, bin.name) && Objects.equals(value, bin.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, value);
    }

    @Override
    public String toString() {
        return name + ":" + value;
    }
}
