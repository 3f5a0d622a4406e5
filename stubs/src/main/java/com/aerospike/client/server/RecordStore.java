// Stand-in for the Aerospike server's record store, kept in memory in this process.
// namespace -> set -> digest -> record (bins, generation, expiration), shared by every AerospikeClient
// of the process. Each applied write or delete is logged at INFO.
package com.aerospike.client.server;

import com.aerospike.client.AerospikeException;
import com.aerospike.client.Bin;
import com.aerospike.client.Key;
import com.aerospike.client.Operation;
import com.aerospike.client.Record;
import com.aerospike.client.ResultCode;
import com.aerospike.client.Value;
import com.aerospike.client.command.WireMessage;
import com.aerospike.client.policy.GenerationPolicy;
import com.aerospike.client.policy.RecordExistsAction;
import com.aerospike.client.policy.WritePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RecordStore {
    private static final Logger LOG = LoggerFactory.getLogger(RecordStore.class);

    private static final Map<String, Map<String, Map<String, Stored>>> NAMESPACES = new HashMap<>();

    private static final class Stored {
        final Map<String, Value> bins;
        final int generation;
        final int expiration;

        Stored(Map<String, Value> bins, int generation, int expiration) {
            this.bins = bins;
            this.generation = generation;
            this.expiration = expiration;
        }
    }

    private RecordStore() {
    }

    /**
     * Applies the operations in order as one write under the policy's exists action and generation check.
     * Returns the record's new generation and expiration with the bins read by get operations.
     */
    public static synchronized Record write(String action, WritePolicy policy, Key key, List<Operation> ops) {
        Stored existing = find(key);
        checkGeneration(policy, existing);
        RecordExistsAction exists = policy.recordExistsAction;
        if (existing == null && (exists == RecordExistsAction.UPDATE_ONLY || exists == RecordExistsAction.REPLACE_ONLY)) {
            throw new AerospikeException(ResultCode.KEY_NOT_FOUND_ERROR);
        }
        if (existing != null && exists == RecordExistsAction.CREATE_ONLY) {
            throw new AerospikeException(ResultCode.KEY_EXISTS_ERROR);
        }
        boolean replace = exists == RecordExistsAction.REPLACE || exists == RecordExistsAction.REPLACE_ONLY;
        Map<String, Value> bins = existing == null || replace ? new LinkedHashMap<>() : new LinkedHashMap<>(existing.bins);
        Map<String, Object> read = new LinkedHashMap<>();
        List<String> written = new ArrayList<>();
        for (Operation op : ops) {
            String name = op.binName == null && op.type != Operation.Type.READ ? "" : op.binName;
            switch (op.type) {
                case WRITE -> {
                    if (op.value instanceof Value.NullValue) {
                        bins.remove(name);
                    } else {
                        bins.put(name, canonical(op.value));
                    }
                    written.add(name + "=" + op.value);
                }
                case ADD -> {
                    bins.put(name, add(name, bins.get(name), canonical(op.value)));
                    written.add(name + "+=" + op.value);
                }
                case READ -> readInto(read, bins, name);
            }
        }
        int generation = existing == null ? 1 : existing.generation + 1;
        int expiration = expiration(policy.expiration, existing);
        Map<String, Stored> records = records(key);
        if (bins.isEmpty()) {
            records.remove(hex(key.digest));
        } else {
            records.put(hex(key.digest), new Stored(bins, generation, expiration));
        }
        LOG.info("{} {}.{} {} bins={{}} gen={}{}", action, key.namespace, setName(key), keyText(key),
            String.join(", ", written), generation, bins.isEmpty() ? " (no bins left: record removed)" : "");
        return new Record(read, generation, expiration);
    }

    /** Deletes the record; returns whether it existed. */
    public static synchronized boolean delete(String action, WritePolicy policy, Key key) {
        Stored existing = find(key);
        if (existing != null) {
            checkGeneration(policy, existing);
            // The record is removed outright even when the policy asks for a durable delete, which
            // is only logged; the Aerospike server would keep a tombstone for a durable delete.
            records(key).remove(hex(key.digest));
        }
        LOG.info("{}{} {}.{} {} existed={}", policy.durableDelete ? "durable " : "", action, key.namespace,
            setName(key), keyText(key), existing != null);
        return existing != null;
    }

    /** Reads the record, all bins when binNames is null; null when the record does not exist. */
    public static synchronized Record read(Key key, String[] binNames) {
        Stored existing = find(key);
        if (existing == null) {
            return null;
        }
        Map<String, Object> bins = new LinkedHashMap<>();
        if (binNames == null) {
            readInto(bins, existing.bins, null);
        } else {
            for (String name : binNames) {
                readInto(bins, existing.bins, name);
            }
        }
        return new Record(bins, existing.generation, existing.expiration);
    }

    /** Reads only the record's generation and expiration; null when the record does not exist. */
    public static synchronized Record readHeader(Key key) {
        Stored existing = find(key);
        return existing == null ? null : new Record(null, existing.generation, existing.expiration);
    }

    /**
     * Applies a wire message (see WireMessage) as the write or delete it encodes and answers with the
     * reply's 22-byte message header.
     */
    public static byte[] apply(byte[] buffer, int offset, int length) {
        try {
            WireMessage message = WireMessage.decode(buffer, offset, length);
            // A message without the write flag in info2 is refused with PARAMETER_ERROR, while the
            // Aerospike server would serve it as a read.
            if (!message.isWrite()) {
                throw new AerospikeException(ResultCode.PARAMETER_ERROR, "not a write message");
            }
            WritePolicy policy = new WritePolicy();
            policy.recordExistsAction = message.getRecordExistsAction();
            policy.generationPolicy = message.getGenerationPolicy();
            policy.generation = message.generation;
            policy.expiration = message.recordTtl;
            policy.durableDelete = message.isDurableDelete();
            Key key = message.getKey();
            if (message.isDelete()) {
                boolean existed = delete("message delete", policy, key);
                return WireMessage.replyHeader(existed ? ResultCode.OK : ResultCode.KEY_NOT_FOUND_ERROR, 0, 0);
            }
            List<Operation> ops = new ArrayList<>();
            for (Bin bin : message.bins) {
                ops.add(Operation.put(bin));
            }
            Record record = write("message write", policy, key, ops);
            return WireMessage.replyHeader(ResultCode.OK, record.generation, record.expiration);
        } catch (AerospikeException e) {
            LOG.debug("message rejected: {}", e.getMessage());
            return WireMessage.replyHeader(e.getResultCode(), 0, 0);
        }
    }

    private static void checkGeneration(WritePolicy policy, Stored existing) {
        int current = existing == null ? 0 : existing.generation;
        boolean ok = switch (policy.generationPolicy) {
            case NONE -> true;
            case EXPECT_GEN_EQUAL -> policy.generation == current;
            case EXPECT_GEN_GT -> policy.generation > current;
        };
        if (!ok) {
            throw new AerospikeException(ResultCode.GENERATION_ERROR,
                "generation " + current + ", policy " + policy.generationPolicy + " " + policy.generation);
        }
    }

    private static Stored find(Key key) {
        Map<String, Stored> records = records(key);
        Stored stored = records.get(hex(key.digest));
        if (stored != null && stored.expiration != 0 && now() >= stored.expiration) {
            records.remove(hex(key.digest));
            return null;
        }
        return stored;
    }

    private static Map<String, Stored> records(Key key) {
        // Any namespace is created on first use in this stub, whereas the Aerospike server rejects
        // a namespace it is not configured with.
        return NAMESPACES.computeIfAbsent(key.namespace, ns -> new HashMap<>())
            .computeIfAbsent(setName(key), set -> new HashMap<>());
    }

    private static int expiration(int ttl, Stored existing) {
        if (ttl == -2) {
            return existing == null ? 0 : existing.expiration;
        }
        // A ttl of 0 gives no expiration here, while the Aerospike server takes 0 to mean the
        // namespace's default ttl; -1 (never expire) and -2 (keep the current expiration) match
        // the server.
        return ttl <= 0 ? 0 : (int) (now() + ttl);
    }

    /** Seconds since 2010-01-01 UTC. */
    private static long now() {
        return System.currentTimeMillis() / 1000 - WireMessage.CITRUSLEAF_EPOCH;
    }

    private static Value add(String name, Value current, Value amount) {
        if (current == null) {
            current = amount instanceof Value.DoubleValue ? new Value.DoubleValue(0) : new Value.LongValue(0);
        }
        if (current instanceof Value.LongValue && amount instanceof Value.LongValue) {
            return new Value.LongValue((Long) current.getObject() + (Long) amount.getObject());
        }
        if (current instanceof Value.DoubleValue && amount instanceof Value.DoubleValue) {
            return new Value.DoubleValue((Double) current.getObject() + (Double) amount.getObject());
        }
        throw new AerospikeException(ResultCode.BIN_TYPE_ERROR, "cannot add " + amount + " to bin " + name + "=" + current);
    }

    /** Stores numbers as the server does: integers as 64-bit, floats as doubles. */
    private static Value canonical(Value value) {
        if (value instanceof Value.IntegerValue || value instanceof Value.ByteValue) {
            return new Value.LongValue(((Number) value.getObject()).longValue());
        }
        if (value instanceof Value.BoolIntValue) {
            return new Value.LongValue((Boolean) value.getObject() ? 1 : 0);
        }
        if (value instanceof Value.FloatValue) {
            return new Value.DoubleValue((Float) value.getObject());
        }
        if (value instanceof Value.ByteSegmentValue) {
            return new Value.BytesValue((byte[]) value.getObject());
        }
        return value;
    }

    private static void readInto(Map<String, Object> out, Map<String, Value> bins, String name) {
        if (name == null) {
            bins.forEach((binName, value) -> out.put(binName, toObject(value)));
        } else if (bins.containsKey(name)) {
            out.put(name, toObject(bins.get(name)));
        }
    }

    /** The Java object a read returns for a stored value; a Value where the object would lose the type. */
    private static Object toObject(Value value) {
        if (value instanceof Value.SortedMapValue) {
            Map<Object, Object> map = new LinkedHashMap<>();
            for (Object entry : (List<?>) value.getObject()) {
                map.put(((Map.Entry<?, ?>) entry).getKey(), ((Map.Entry<?, ?>) entry).getValue());
            }
            return map;
        }
        if (value instanceof Value.ValueArray) {
            List<Object> list = new ArrayList<>();
            for (Value element : (Value[]) value.getObject()) {
                list.add(element.getObject());
            }
            return list;
        }
        if (value instanceof Value.GeoJSONValue || value instanceof Value.HLLValue
            || value instanceof Value.BytesValue && value.getType() != WireMessage.PARTICLE_BLOB) {
            return value;
        }
        return value.getObject();
    }

    private static String setName(Key key) {
        return key.setName == null ? "" : key.setName;
    }

    private static String keyText(Key key) {
        return key.userKey != null ? "key=" + key.userKey : "digest=" + hex(key.digest);
    }

    private static String hex(byte[] digest) {
        return HexFormat.of().formatHex(digest);
    }
}
