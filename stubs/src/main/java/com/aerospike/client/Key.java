// Stand-in for the Aerospike Java client class com.aerospike.client.Key, kept in memory in this process.
// The digest of a user key is computed here as SHA-1 (not Aerospike's RIPEMD-160) over
// set name (UTF-8) + key particle type byte + key bytes (integers as 8-byte big-endian longs,
// doubles as 8-byte IEEE, strings as UTF-8, blobs raw); any stable 20-byte hash serves the stand-in.
package com.aerospike.client;

import com.aerospike.client.command.WireMessage;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HexFormat;

public final class Key {
    public final String namespace;
    public final byte[] digest;
    public final String setName;
    public final Value userKey;

    public Key(String namespace, String setName, Value userKey) {
        this(namespace, computeDigest(setName, userKey), setName, userKey);
    }

    public Key(String namespace, byte[] digest, String setName, Value userKey) {
        this.namespace = namespace;
        this.digest = digest;
        this.setName = setName;
        this.userKey = userKey;
    }

    public static byte[] computeDigest(String setName, Value key) {
        byte[] keyBytes;
        int type;
        if (key instanceof Value.IntegerValue || key instanceof Value.LongValue || key instanceof Value.ByteValue) {
            type = WireMessage.PARTICLE_INTEGER;
            keyBytes = ByteBuffer.allocate(8).putLong(((Number) key.getObject()).longValue()).array();
        } else if (key instanceof Value.FloatValue || key instanceof Value.DoubleValue) {
            type = WireMessage.PARTICLE_DOUBLE;
            keyBytes = ByteBuffer.allocate(8).putDouble(((Number) key.getObject()).doubleValue()).array();
        } else if (key instanceof Value.StringValue) {
            type = WireMessage.PARTICLE_STRING;
            keyBytes = ((String) key.getObject()).getBytes(StandardCharsets.UTF_8);
        } else if (key instanceof Value.BytesValue || key instanceof Value.ByteSegmentValue) {
            type = WireMessage.PARTICLE_BLOB;
            keyBytes = (byte[]) key.getObject();
        } else {
            throw new AerospikeException(ResultCode.PARAMETER_ERROR, "invalid key type: " + key);
        }
        try {
            MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
            if (setName != null) {
                sha1.update(setName.getBytes(StandardCharsets.UTF_8));
            }
            sha1.update((byte) type);
            sha1.update(keyBytes);
            return sha1.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Key key && namespace.equals(key.namespace) && Arrays.equals(digest, key.digest);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + Arrays.hashCode(digest);
    }

    @Override
    public String toString() {
        return namespace + ":" + setName + ":" + userKey + ":" + HexFormat.of().formatHex(digest);
    }
}
