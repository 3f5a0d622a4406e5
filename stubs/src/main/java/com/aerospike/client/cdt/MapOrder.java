// Stand-in for the Aerospike Java client class com.aerospike.client.cdt.MapOrder, kept in memory in this process.
// Attribute values as in the project's own com.aerospike.connect.data.MapOrder.
package com.aerospike.client.cdt;

public enum MapOrder {
    UNORDERED(0),
    KEY_ORDERED(1),
    KEY_VALUE_ORDERED(3);

    public final int attributes;

    MapOrder(int attributes) {
        this.attributes = attributes;
    }
}
