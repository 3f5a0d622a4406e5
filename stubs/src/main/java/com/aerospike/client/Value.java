// Stand-in for the Aerospike Java client class com.aerospike.client.Value, kept in memory in this process.
// Each nested kind reports its particle type (see command.WireMessage) and compares by value.
package com.aerospike.client;

import com.aerospike.client.cdt.MapOrder;
import com.aerospike.client.command.WireMessage;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public abstract class Value {
    /** Booleans are sent as boolean particles when true, as integers 1/0 when false. */
    public static boolean UseBoolBin = true;

    public static Value get(String value) {
        return value == null ? NullValue.INSTANCE : new StringValue(value);
    }

    public static Value get(int value) {
        return new IntegerValue(value);
    }

    public static Value get(long value) {
        return new LongValue(value);
    }

    public static Value get(double value) {
        return new DoubleValue(value);
    }

    public static Value get(byte[] value) {
        return value == null ? NullValue.INSTANCE : new BytesValue(value);
    }

    public static Value get(Object value) {
        if (value == null) {
            return NullValue.INSTANCE;
        }
        if (value instanceof Value v) {
            return v;
        }
        if (value instanceof String s) {
            return new StringValue(s);
        }
        if (value instanceof Integer i) {
            return new IntegerValue(i);
        }
        if (value instanceof Long l) {
            return new LongValue(l);
        }
        if (value instanceof Short s) {
            return new IntegerValue(s);
        }
        if (value instanceof Byte b) {
            return new ByteValue(b);
        }
        if (value instanceof Double d) {
            return new DoubleValue(d);
        }
        if (value instanceof Float f) {
            return new FloatValue(f);
        }
        if (value instanceof Boolean b) {
            return UseBoolBin ? new BooleanValue(b) : new BoolIntValue(b);
        }
        if (value instanceof byte[] bytes) {
            return new BytesValue(bytes);
        }
        if (value instanceof ByteBuffer buffer) {
            byte[] bytes = new byte[buffer.remaining()];
            buffer.duplicate().get(bytes);
            return new BytesValue(bytes);
        }
        if (value instanceof Value[] values) {
            return new ValueArray(values);
        }
        if (value instanceof List<?> list) {
            return new ListValue(list);
        }
        if (value instanceof Map<?, ?> map) {
            return new MapValue(map);
        }
        throw new AerospikeException.Serialize("unsupported value type " + value.getClass().getName());
    }

    public abstract int getType();

    public abstract Object getObject();

    @Override
    public boolean equals(Object other) {
        return other != null && other.getClass() == getClass() && Objects.deepEquals(getObject(), ((Value) other).getObject());
    }

    @Override
    public int hashCode() {
        Object object = getObject();
        if (object instanceof byte[] bytes) {
            return Arrays.hashCode(bytes);
        }
        return object instanceof Object[] array ? Arrays.deepHashCode(array) : Objects.hashCode(object);
    }

    @Override
    public String toString() {
        return String.valueOf(getObject());
    }

    public static final class NullValue extends Value {
        public static final NullValue INSTANCE = new NullValue();

        @Override
        public int getType() {
            return WireMessage.PARTICLE_NULL;
        }

        @Override
        public Object getObject() {
            return null;
        }
    }

    public static final class IntegerValue extends Value {
        private final int value;

        public IntegerValue(int value) {
            this.value = value;
        }

        @Override
        public int getType() {
            return WireMessage.PARTICLE_INTEGER;
        }

        @Override
        public Object getObject() {
            return value;
        }
    }

    public static final class LongValue extends Value {
        private final long value;

        public LongValue(long value) {
            this.value = value;
        }

        @Override
        public int getType() {
            return WireMessage.PARTICLE_INTEGER;
        }

        @Override
        public Object getObject() {
            return value;
        }
    }

    public static final class ByteValue extends Value {
        private final byte value;

        public ByteValue(byte value) {
            this.value = value;
        }

        @Override
        public int getType() {
            return WireMessage.PARTICLE_INTEGER;
        }

        @Override
        public Object getObject() {
            return value;
        }
    }

    /** A boolean sent as the integer 1 or 0. */
    public static final class BoolIntValue extends Value {
        private final boolean value;

        public BoolIntValue(boolean value) {
            this.value = value;
        }

        @Override
        public int getType() {
            return WireMessage.PARTICLE_INTEGER;
        }

        @Override
        public Object getObject() {
            return value;
        }
    }

    public static final class BooleanValue extends Value {
        private final boolean value;

        public BooleanValue(boolean value) {
            this.value = value;
        }

        @Override
        public int getType() {
            return WireMessage.PARTICLE_BOOL;
        }

        @Override
        public Object getObject() {
            return value;
        }
    }

    public static final class FloatValue extends Value {
        private final float value;

        public FloatValue(float value) {
            this.value = value;
        }

        @Override
        public int getType() {
            return WireMessage.PARTICLE_DOUBLE;
        }

        @Override
        public Object getObject() {
            return value;
        }
    }

    public static final class DoubleValue extends Value {
        private final double value;

        public DoubleValue(double value) {
            this.value = value;
        }

        @Override
        public int getType() {
            return WireMessage.PARTICLE_DOUBLE;
        }

        @Override
        public Object getObject() {
            return value;
        }
    }

    public static final class StringValue extends Value {
        private final String value;

        public StringValue(String value) {
            this.value = value;
        }

        @Override
        public int getType() {
            return WireMessage.PARTICLE_STRING;
        }

        @Override
        public Object getObject() {
            return value;
        }
    }

    /** Bytes of any particle type (blob by default; raw msgpack list/map bytes keep their type). */
    public static final class BytesValue extends Value {
        private final byte[] bytes;
        private final int type;

        public BytesValue(byte[] bytes) {
            this(bytes, WireMessage.PARTICLE_BLOB);
        }

        public BytesValue(byte[] bytes, int type) {
            this.bytes = bytes;
            this.type = type;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public Object getObject() {
            return bytes;
        }

        @Override
        public boolean equals(Object other) {
            return super.equals(other) && type == ((BytesValue) other).type;
        }

        @Override
        public String toString() {
            return HexFormat.of().formatHex(bytes);
        }
    }

    public static final class ByteSegmentValue extends Value {
        private final byte[] bytes;
        private final int offset;
        private final int length;

        public ByteSegmentValue(byte[] bytes, int offset, int length) {
            this.bytes = bytes;
            this.offset = offset;
            this.length = length;
        }

        public int getLength() {
            return length;
        }

        /** Copies the segment into buffer at offset; returns the number of bytes written. */
        public int write(byte[] buffer, int offset) {
            System.arraycopy(bytes, this.offset, buffer, offset, length);
            return length;
        }

        @Override
        public int getType() {
            return WireMessage.PARTICLE_BLOB;
        }

        /**
         * Returns a copy of just the segment's bytes, unlike the Aerospike client, whose segment
         * value returns itself; in this stub, Key.computeDigest's byte[] cast and Value's equals
         * and hashCode therefore work on the segment's bytes.
         */
        @Override
        public Object getObject() {
            return Arrays.copyOfRange(bytes, offset, offset + length);
        }

        @Override
        public String toString() {
            return HexFormat.of().formatHex(bytes, offset, offset + length);
        }
    }

    public static final class HLLValue extends Value {
        private final byte[] bytes;

        public HLLValue(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public int getType() {
            return WireMessage.PARTICLE_HLL;
        }

        @Override
        public Object getObject() {
            return bytes;
        }

        @Override
        public String toString() {
            return HexFormat.of().formatHex(bytes);
        }
    }

    public static final class GeoJSONValue extends Value {
        private final String value;

        public GeoJSONValue(String value) {
            this.value = value;
        }

        @Override
        public int getType() {
            return WireMessage.PARTICLE_GEOJSON;
        }

        @Override
        public Object getObject() {
            return value;
        }
    }

    public static final class ListValue extends Value {
        private final List<?> list;

        public ListValue(List<?> list) {
            this.list = list;
        }

        @Override
        public int getType() {
            return WireMessage.PARTICLE_LIST;
        }

        @Override
        public Object getObject() {
            return list;
        }
    }

    public static final class ValueArray extends Value {
        private final Value[] values;

        public ValueArray(Value[] values) {
            this.values = values;
        }

        @Override
        public int getType() {
            return WireMessage.PARTICLE_LIST;
        }

        @Override
        public Object getObject() {
            return values;
        }

        @Override
        public String toString() {
            return Arrays.toString(values);
        }
    }

    public static final class MapValue extends Value {
        private final Map<?, ?> map;

        public MapValue(Map<?, ?> map) {
            this.map = map;
        }

        @Override
        public int getType() {
            return WireMessage.PARTICLE_MAP;
        }

        @Override
        public Object getObject() {
            return map;
        }
    }

    /** A map given as ordered entries; its order is kept in the private field order. */
    public static final class SortedMapValue extends Value {
        private final List<? extends Map.Entry<?, ?>> list;
        private final MapOrder order;

        public SortedMapValue(List<? extends Map.Entry<?, ?>> list, MapOrder order) {
            this.list = list;
            this.order = order;
        }

        @Override
        public int getType() {
            return WireMessage.PARTICLE_MAP;
        }

        @Override
        public Object getObject() {
            return list;
        }

        @Override
        public boolean equals(Object other) {
            return super.equals(other) && order == ((SortedMapValue) other).order;
        }
    }
}
