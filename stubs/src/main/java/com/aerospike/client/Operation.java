// Stand-in for the Aerospike Java client class com.aerospike.client.Operation, kept in memory in this process.
package com.aerospike.client;

public final class Operation {
    public enum Type {
        READ, WRITE, ADD
    }

    public final Type type;
    /** Bin name; null for a read of all bins. */
    public final String binName;
    public final Value value;

    private Operation(Type type, String binName, Value value) {
        this.type = type;
        this.binName = binName;
        this.value = value;
    }

    /** Writes the bin (a null value deletes the bin). */
    public static Operation put(Bin bin) {
        return new Operation(Type.WRITE, bin.name, bin.value);
    }

    /** Adds the bin's number to the stored number (creating the bin if missing). */
    public static Operation add(Bin bin) {
        return new Operation(Type.ADD, bin.name, bin.value);
    }

    /** Reads one bin. */
    public static Operation get(String binName) {
        return new Operation(Type.READ, binName, Value.NullValue.INSTANCE);
    }

    /** Reads all bins. */
    public static Operation get() {
        return new Operation(Type.READ, null, Value.NullValue.INSTANCE);
    }

    @Override
    public String toString() {
        return type + (binName != null ? " " + binName : "") + (type == Type.READ ? "" : " " + value);
    }
}
