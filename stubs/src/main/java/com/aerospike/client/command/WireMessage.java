// Stand-in for the Aerospike Java client/server wire format (com.aerospike.client.command), kept in memory in this process.
// Constants, encoding and decoding of an Aerospike wire message as XDR ships it, learnt from the project's
// own parser (outbound/parser/RecordMetadataParser, RecordParser, Header, FieldType, ParticleType):
//   proto header (8):    u8 version (2), u8 type (3 message, 4 compressed), u48 big-endian size of what follows
//   compressed body:     u64 uncompressed size, then a zlib stream holding a whole proto header + message
//   message header (22): u8 header size (22), u8 info1, u8 info2, u8 info3, u8 unused, u8 result code,
//                        u32 generation, u32 record ttl, u32 transaction ttl, u16 n_fields, u16 n_ops
//   field:               u32 size (type byte + data), u8 field type, data
//   op:                  u32 size (4 + name + value), u8 op type, u8 particle type, u8 version, u8 name length,
//                        name, value
// All numbers are big-endian.
package com.aerospike.client.command;

import com.aerospike.client.AerospikeException;
import com.aerospike.client.Bin;
import com.aerospike.client.Key;
import com.aerospike.client.ResultCode;
import com.aerospike.client.Value;
import com.aerospike.client.policy.GenerationPolicy;
import com.aerospike.client.policy.RecordExistsAction;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import org.msgpack.core.MessageBufferPacker;
import org.msgpack.core.MessagePack;

public final class WireMessage {
    // proto header
    public static final int PROTO_HEADER_SIZE = 8;
    public static final int PROTO_VERSION = 2;
    public static final int PROTO_TYPE_MESSAGE = 3;
    public static final int PROTO_TYPE_COMPRESSED = 4;

    // message header: size and byte offsets
    public static final int MSG_HEADER_SIZE = 22;
    public static final int MSG_INFO1 = 1;
    public static final int MSG_INFO2 = 2;
    public static final int MSG_INFO3 = 3;
    public static final int MSG_RESULT_CODE = 5;
    public static final int MSG_GENERATION = 6;
    public static final int MSG_RECORD_TTL = 10;
    public static final int MSG_TRANSACTION_TTL = 14;
    public static final int MSG_N_FIELDS = 18;
    public static final int MSG_N_OPS = 20;

    // info2 flags
    public static final int INFO2_WRITE = 1;
    public static final int INFO2_DELETE = 2;
    public static final int INFO2_GENERATION = 4;
    public static final int INFO2_GENERATION_GT = 8;
    public static final int INFO2_DURABLE_DELETE = 16;
    public static final int INFO2_CREATE_ONLY = 32;

    // info3 flags
    public static final int INFO3_UPDATE_ONLY = 8;
    public static final int INFO3_CREATE_OR_REPLACE = 16;
    public static final int INFO3_REPLACE_ONLY = 32;

    // field types
    public static final int FIELD_NAMESPACE = 0;
    public static final int FIELD_SET = 1;
    public static final int FIELD_KEY = 2;
    public static final int FIELD_DIGEST = 4;
    public static final int FIELD_LUT = 14;
    public static final int DIGEST_SIZE = 20;

    // op types
    public static final int OP_WRITE = 2;

    // particle types
    public static final int PARTICLE_NULL = 0;
    public static final int PARTICLE_INTEGER = 1;
    public static final int PARTICLE_DOUBLE = 2;
    public static final int PARTICLE_STRING = 3;
    public static final int PARTICLE_BLOB = 4;
    public static final int PARTICLE_BOOL = 17;
    public static final int PARTICLE_HLL = 18;
    public static final int PARTICLE_MAP = 19;
    public static final int PARTICLE_LIST = 20;
    public static final int PARTICLE_GEOJSON = 23;

    /** Seconds from the Unix epoch to 2010-01-01 UTC, the server's time origin. */
    public static final long CITRUSLEAF_EPOCH = 1262304000L;

    public final int info1;
    public final int info2;
    public final int info3;
    public final int generation;
    /** Record ttl as a signed int: -1 never expire, -2 keep the record's expiration. */
    public final int recordTtl;
    public final String namespace;
    public final String setName;
    public final byte[] digest;
    public final Value userKey;
    /** The write ops as bins (a null particle deletes the bin); ops of other types are skipped. */
    public final List<Bin> bins;

    private WireMessage(int info1, int info2, int info3, int generation, int recordTtl, String namespace,
                        String setName, byte[] digest, Value userKey, List<Bin> bins) {
        this.info1 = info1;
        this.info2 = info2;
        this.info3 = info3;
        this.generation = generation;
        this.recordTtl = recordTtl;
        this.namespace = namespace;
        this.setName = setName;
        this.digest = digest;
        this.userKey = userKey;
        this.bins = bins;
    }

    /** Decodes one proto message; a malformed one fails with PARAMETER_ERROR. */
    public static WireMessage decode(byte[] buf, int offset, int length) {
        try {
            ByteBuffer in = ByteBuffer.wrap(buf, offset, length);
            int version = in.get() & 0xff;
            int type = in.get() & 0xff;
            long size = ((long) (in.getShort() & 0xffff) << 32) | (in.getInt() & 0xffffffffL);
            if (version != PROTO_VERSION) {
                throw bad("unsupported protocol version " + version);
            }
            if (size > in.remaining()) {
                throw bad("message size " + size + " exceeds the " + in.remaining() + " bytes given");
            }
            if (type == PROTO_TYPE_COMPRESSED) {
                in.getLong(); // uncompressed size
                byte[] inflated = inflate(buf, in.position(), (int) size - 8);
                return decode(inflated, 0, inflated.length);
            }
            if (type != PROTO_TYPE_MESSAGE) {
                throw bad("unsupported message type " + type);
            }
            return decodeMessage(in.slice(in.position(), (int) size));
        } catch (BufferUnderflowException | IndexOutOfBoundsException | IllegalArgumentException e) {
            throw bad("message truncated");
        }
    }

    private static WireMessage decodeMessage(ByteBuffer in) {
        int headerSize = in.get() & 0xff;
        if (headerSize != MSG_HEADER_SIZE) {
            throw bad("unsupported message header size " + headerSize);
        }
        int info1 = in.get() & 0xff;
        int info2 = in.get() & 0xff;
        int info3 = in.get() & 0xff;
        in.get(); // unused
        in.get(); // result code
        int generation = in.getInt();
        int recordTtl = in.getInt();
        // The transaction ttl is read and dropped, so no time limit applies to a message here,
        // whereas the Aerospike server bounds the transaction's run time by this field.
        in.getInt(); // transaction ttl
        int nFields = in.getShort() & 0xffff;
        int nOps = in.getShort() & 0xffff;

        String namespace = null;
        String setName = null;
        byte[] digest = null;
        Value userKey = null;
        for (int i = 0; i < nFields; i++) {
            int size = in.getInt() - 1;
            int type = in.get() & 0xff;
            switch (type) {
                case FIELD_NAMESPACE -> namespace = string(in, size);
                case FIELD_SET -> setName = size == 0 ? null : string(in, size);
                case FIELD_KEY -> {
                    int particle = in.get() & 0xff;
                    if (particle != PARTICLE_INTEGER && particle != PARTICLE_DOUBLE
                        && particle != PARTICLE_STRING && particle != PARTICLE_BLOB) {
                        throw bad("unsupported user key particle type " + particle);
                    }
                    userKey = particle(in, particle, size - 1);
                }
                case FIELD_DIGEST -> digest = bytes(in, size);
                default -> skip(in, size); // LUT and others
            }
        }

        List<Bin> bins = new ArrayList<>();
        for (int i = 0; i < nOps; i++) {
            int size = in.getInt();
            int opType = in.get() & 0xff;
            // Increment, append and the other op types are passed over in this stub, whereas the
            // server would apply them to the record as part of the same write.
            if (opType != OP_WRITE) {
                skip(in, size - 1);
                continue;
            }
            int particle = in.get() & 0xff;
            in.get(); // version
            int nameLength = in.get() & 0xff;
            String name = string(in, nameLength);
            bins.add(new Bin(name, particle(in, particle, size - 4 - nameLength)));
        }
        if (namespace == null) {
            throw bad("message has no namespace");
        }
        return new WireMessage(info1, info2, info3, generation, recordTtl, namespace, setName, digest, userKey,
            Collections.unmodifiableList(bins));
    }

    private static Value particle(ByteBuffer in, int type, int size) {
        return switch (type) {
            case PARTICLE_NULL -> {
                skip(in, size);
                yield Value.NullValue.INSTANCE;
            }
            case PARTICLE_INTEGER -> {
                checkSize(type, size, 8);
                yield new Value.LongValue(in.getLong());
            }
            case PARTICLE_DOUBLE -> {
                checkSize(type, size, 8);
                yield new Value.DoubleValue(in.getDouble());
            }
            case PARTICLE_STRING -> new Value.StringValue(string(in, size));
            case PARTICLE_BOOL -> {
                checkSize(type, size, 1);
                yield new Value.BooleanValue(in.get() != 0);
            }
            case PARTICLE_HLL -> new Value.HLLValue(bytes(in, size));
            case PARTICLE_GEOJSON -> {
                in.get(); // flags
                int cells = in.getShort() & 0xffff;
                skip(in, 8 * cells);
                yield new Value.GeoJSONValue(string(in, size - 3 - 8 * cells));
            }
            // blobs of every language, and raw msgpack list / map bytes, keep their particle type
            default -> new Value.BytesValue(bytes(in, size), type);
        };
    }

    public boolean isWrite() {
        return (info2 & INFO2_WRITE) != 0;
    }

    public boolean isDelete() {
        return (info2 & (INFO2_WRITE | INFO2_DELETE)) == (INFO2_WRITE | INFO2_DELETE);
    }

    public boolean isDurableDelete() {
        return isDelete() && (info2 & INFO2_DURABLE_DELETE) != 0;
    }

    public RecordExistsAction getRecordExistsAction() {
        if ((info3 & INFO3_UPDATE_ONLY) != 0) {
            return RecordExistsAction.UPDATE_ONLY;
        }
        if ((info3 & INFO3_CREATE_OR_REPLACE) != 0) {
            return RecordExistsAction.REPLACE;
        }
        if ((info3 & INFO3_REPLACE_ONLY) != 0) {
            return RecordExistsAction.REPLACE_ONLY;
        }
        if ((info2 & INFO2_CREATE_ONLY) != 0) {
            return RecordExistsAction.CREATE_ONLY;
        }
        return RecordExistsAction.UPDATE;
    }

    public GenerationPolicy getGenerationPolicy() {
        if ((info2 & INFO2_GENERATION) != 0) {
            return GenerationPolicy.EXPECT_GEN_EQUAL;
        }
        if ((info2 & INFO2_GENERATION_GT) != 0) {
            return GenerationPolicy.EXPECT_GEN_GT;
        }
        return GenerationPolicy.NONE;
    }

    /** The record's key: by the digest field, else by the digest of set + user key. */
    public Key getKey() {
        if (digest != null) {
            return new Key(namespace, digest, setName, userKey);
        }
        if (userKey != null) {
            return new Key(namespace, setName, userKey);
        }
        throw bad("message has neither digest nor key");
    }

    /**
     * Encodes a record as a source cluster ships it over XDR: a proto message holding the key fields and
     * either a write op per bin or, for a delete, no ops. The digest is computed from the key when it has none.
     */
    public static byte[] encode(Key key, List<Bin> bins, boolean delete, int generation, int recordTtl,
                                long lastUpdateTimeMs) {
        ByteArrayOutputStream fields = new ByteArrayOutputStream();
        int nFields = 0;
        field(fields, FIELD_NAMESPACE, key.namespace.getBytes(StandardCharsets.UTF_8));
        nFields++;
        field(fields, FIELD_SET, (key.setName == null ? "" : key.setName).getBytes(StandardCharsets.UTF_8));
        nFields++;
        byte[] digest = key.digest != null ? key.digest : Key.computeDigest(key.setName, key.userKey);
        field(fields, FIELD_DIGEST, digest);
        nFields++;
        if (key.userKey != null) {
            byte[] userKey = particle(key.userKey);
            byte[] data = new byte[userKey.length + 1];
            data[0] = (byte) key.userKey.getType();
            System.arraycopy(userKey, 0, data, 1, userKey.length);
            field(fields, FIELD_KEY, data);
            nFields++;
        }
        if (lastUpdateTimeMs > 0) {
            field(fields, FIELD_LUT, ByteBuffer.allocate(8).putLong(lastUpdateTimeMs - CITRUSLEAF_EPOCH * 1000).array());
            nFields++;
        }
        ByteArrayOutputStream ops = new ByteArrayOutputStream();
        List<Bin> opBins = delete ? Collections.<Bin>emptyList() : bins;
        for (Bin bin : opBins) {
            byte[] name = bin.name.getBytes(StandardCharsets.UTF_8);
            byte[] value = particle(bin.value);
            ops.writeBytes(ByteBuffer.allocate(8).putInt(4 + name.length + value.length).put((byte) OP_WRITE)
                .put((byte) bin.value.getType()).put((byte) 0).put((byte) name.length).array());
            ops.writeBytes(name);
            ops.writeBytes(value);
        }
        int info2 = delete ? INFO2_WRITE | INFO2_DELETE : INFO2_WRITE;
        int size = MSG_HEADER_SIZE + fields.size() + ops.size();
        ByteBuffer out = ByteBuffer.allocate(PROTO_HEADER_SIZE + size);
        out.put((byte) PROTO_VERSION).put((byte) PROTO_TYPE_MESSAGE).putShort((short) 0).putInt(size);
        out.put((byte) MSG_HEADER_SIZE).put((byte) 0).put((byte) info2).put((byte) 0).put((byte) 0).put((byte) 0)
            .putInt(generation).putInt(recordTtl).putInt(0).putShort((short) nFields).putShort((short) opBins.size());
        out.put(fields.toByteArray()).put(ops.toByteArray());
        return out.array();
    }

    private static void field(ByteArrayOutputStream out, int type, byte[] data) {
        out.writeBytes(ByteBuffer.allocate(5).putInt(data.length + 1).put((byte) type).array());
        out.writeBytes(data);
    }

    /** A value's bytes as a bin or key particle; lists and maps are msgpack with Aerospike's typed strings. */
    private static byte[] particle(Value value) {
        Object object = value.getObject();
        switch (value.getType()) {
            case PARTICLE_INTEGER:
                return ByteBuffer.allocate(8).putLong(((Number) object).longValue()).array();
            case PARTICLE_DOUBLE:
                return ByteBuffer.allocate(8).putDouble(((Number) object).doubleValue()).array();
            case PARTICLE_BOOL:
                return new byte[]{(byte) (Boolean.TRUE.equals(object) ? 1 : 0)};
            case PARTICLE_STRING:
                return ((String) object).getBytes(StandardCharsets.UTF_8);
            case PARTICLE_GEOJSON:
                byte[] json = ((String) object).getBytes(StandardCharsets.UTF_8);
                return ByteBuffer.allocate(3 + json.length).put((byte) 0).putShort((short) 0).put(json).array();
            case PARTICLE_LIST:
            case PARTICLE_MAP:
                if (object instanceof byte[]) {
                    return (byte[]) object;
                }
                return msgpack(object);
            default:
                return (byte[]) object;
        }
    }

    /** A list or map (nested values as well) in msgpack with Aerospike's typed strings. */
    public static byte[] msgpack(Object object) {
        try (MessageBufferPacker packer = MessagePack.newDefaultBufferPacker()) {
            pack(packer, object);
            return packer.toByteArray();
        } catch (IOException e) {
            throw new AerospikeException.Serialize(e.getMessage());
        }
    }

    private static void pack(MessageBufferPacker packer, Object object) throws IOException {
        if (object == null) {
            packer.packNil();
        } else if (object instanceof Boolean) {
            packer.packBoolean((Boolean) object);
        } else if (object instanceof Double || object instanceof Float) {
            packer.packDouble(((Number) object).doubleValue());
        } else if (object instanceof Number) {
            packer.packLong(((Number) object).longValue());
        } else if (object instanceof String || object instanceof byte[]) {
            byte[] data = object instanceof String
                ? ((String) object).getBytes(StandardCharsets.UTF_8) : (byte[]) object;
            packer.packRawStringHeader(data.length + 1);
            packer.addPayload(new byte[]{(byte) (object instanceof String ? PARTICLE_STRING : PARTICLE_BLOB)});
            packer.addPayload(data);
        } else if (object instanceof List) {
            packer.packArrayHeader(((List<?>) object).size());
            for (Object item : (List<?>) object) {
                pack(packer, item);
            }
        } else if (object instanceof Map) {
            packer.packMapHeader(((Map<?, ?>) object).size());
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) object).entrySet()) {
                pack(packer, entry.getKey());
                pack(packer, entry.getValue());
            }
        } else {
            throw new AerospikeException.Serialize("cannot pack " + object.getClass().getName());
        }
    }

    /** A reply's 22-byte message header (no proto header) carrying result code, generation and expiration. */
    public static byte[] replyHeader(int resultCode, int generation, int expiration) {
        ByteBuffer out = ByteBuffer.allocate(MSG_HEADER_SIZE);
        out.put(0, (byte) MSG_HEADER_SIZE);
        out.put(MSG_RESULT_CODE, (byte) resultCode);
        out.putInt(MSG_GENERATION, generation);
        out.putInt(MSG_RECORD_TTL, expiration);
        return out.array();
    }

    private static byte[] inflate(byte[] buf, int offset, int length) {
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(buf, offset, length);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw bad("compressed message truncated");
                }
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw bad("compressed message corrupt: " + e.getMessage());
        } finally {
            inflater.end();
        }
    }

    private static void checkSize(int type, int size, int expected) {
        if (size != expected) {
            throw bad("particle type " + type + " needs " + expected + " bytes, got " + size);
        }
    }

    private static String string(ByteBuffer in, int size) {
        return new String(bytes(in, size), StandardCharsets.UTF_8);
    }

    private static byte[] bytes(ByteBuffer in, int size) {
        if (size < 0) {
            throw bad("negative size " + size);
        }
        byte[] bytes = new byte[size];
        in.get(bytes);
        return bytes;
    }

    private static void skip(ByteBuffer in, int size) {
        if (size < 0) {
            throw bad("negative size " + size);
        }
        in.position(in.position() + size);
    }

    private static AerospikeException bad(String message) {
        return new AerospikeException(ResultCode.PARAMETER_ERROR, message);
    }
}
