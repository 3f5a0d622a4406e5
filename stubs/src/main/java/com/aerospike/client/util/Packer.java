// Stand-in for the Aerospike Java client class com.aerospike.client.util.Packer: packs a list or map
// as the msgpack particle of a list or map bin (the format WireMessage writes and the record store reads).
package com.aerospike.client.util;

import com.aerospike.client.cdt.MapOrder;
import com.aerospike.client.command.WireMessage;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Packer {
    private Packer() {
    }

    public static byte[] pack(List<?> list) {
        return WireMessage.msgpack(list);
    }

    public static byte[] pack(Map<?, ?> map) {
        return WireMessage.msgpack(map);
    }

    /** The entries in their given order; the in-memory store keeps no map order flag. */
    public static byte[] pack(List<? extends Map.Entry<?, ?>> list, MapOrder mapOrder) {
        Map<Object, Object> map = new LinkedHashMap<>();
        list.forEach(entry -> map.put(entry.getKey(), entry.getValue()));
        return WireMessage.msgpack(map);
    }
}
