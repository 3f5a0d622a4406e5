/*
 * Collects parser callbacks into an in-memory Message. recordStart or recordDelete sets the
 * operation and key, bin methods fill an insertion-ordered map of bin values, and getMessage
 * assembles the result afterwards. List and map bins are created empty and filled by later item
 * callbacks. A stack of CdtValue frames routes each item to the innermost unfinished container and
 * pops that container once it has its expected item count. The op, key, meta and bins fields are
 * overwritten by the next recordStart.
 */
package com.aerospike.connect.handler;

import com.aerospike.connect.data.Key;
import com.aerospike.connect.data.ListOrder;
import com.aerospike.connect.data.MapOrder;
import com.aerospike.connect.data.Message;
import com.aerospike.connect.data.Record;
import com.aerospike.connect.data.Value;
import com.aerospike.connect.data.XdrRecordMetadata;
import com.aerospike.connect.outbound.ParticleType;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * Content handler which builds a {@link Message} from record content, with optional metadata (e.g. key, generation,
 * etc..).
 */
public class RecordObjectHandler implements ContentHandler {
    private Message.Operation op;
    private Key key;
    private XdrRecordMetadata meta;
    private LinkedHashMap<String, Value> bins;
    private Context context = new Context();

    /**
     * Call after recordStart or recordDelete. A delete is built from the key alone; an update is
     * built from the bins and metadata gathered since recordStart.
     */
    public Message getMessage() {
        switch (op) {
            case Delete: {
                return Message.newDeleteMessage(key);
            }
            case Update: {
                Record record = new Record(bins, meta);
                return Message.newUpdateMessage(key, record);
            }
            default:
                throw new RuntimeException("Unknown message operation - this is a bug!");
        }
    }

    @Override
    public void recordStart(XdrRecordMetadata meta) {
        this.op = Message.Operation.Update;
        this.key = meta.getKey();
        this.meta = meta;
        // LinkedHashMap keeps bins in the order they were parsed; its initial size comes from the
        // bin count in the metadata.
        this.bins = new LinkedHashMap<>(meta.getNBins());
    }

    /**
     * Only the operation and key change; any bins and meta from an earlier record are left in
     * place, and getMessage does not use them for a delete.
     */
    @Override
    public void recordDelete(XdrRecordMetadata meta) {
        this.op = Message.Operation.Delete;
        this.key = meta.getKey();
    }

    @Override
    public void booleanBin(String name, boolean value) {
        // Value holds no boolean: stored as Aerospike clients without boolean bins store it, 1 or 0
        bins.put(name, Value.Companion.from(value ? 1L : 0L));
    }

    @Override
    public void integerBin(String name, long value) {
        bins.put(name, Value.Companion.from(value));
    }

    @Override
    public void doubleBin(String name, double value) {
        bins.put(name, Value.Companion.from(value));
    }

    @Override
    public void stringBin(String name, String value) {
        bins.put(name, Value.Companion.from(value));
    }

    /**
     * The particle type is passed along with the copied bytes.
     */
    @Override
    public void blobBin(String name, ParticleType type, ByteBuffer value) {
        bins.put(name, Value.Companion.from(copyBytes(value), type));
    }

    @Override
    public void geoJsonBin(String name, String value) {
        bins.put(name, Value.Companion.fromGeoJSON(value));
    }

    /**
     * The bin is registered with an empty list first; later item calls add to this same list
     * object through the context stack, up to size items.
     */
    @Override
    public void listBin(String name, int size, ListOrder order) {
        List<Object> list = new ArrayList<>(size);
        bins.put(name, Value.Companion.from(list, order));
        context.pushValue(new ListCdtValue(list, size));
    }

    @Override
    public void mapBin(String name, int size, MapOrder order) {
        Map<Object, Object> map;
        // Unordered maps use HashMap; every other order uses LinkedHashMap so entries keep their
        // arrival order.
        switch (order) {
            case UNORDERED:
                map = new HashMap<>(size);
                break;
            default:
                map = new LinkedHashMap<>(size);
                break;
        }
        bins.put(name, Value.Companion.from(map, order));
        context.pushValue(new MapCdtValue(map, size));
    }

    /**
     * The nested list is first added as one item of the enclosing container, then pushed so the
     * next size items go into it. For a list bin of 2 holding [[7], 8], the outer frame drops to 1
     * when the inner list is added; 7 completes and pops the inner frame, and 8 completes the
     * outer one.
     */
    @Override
    public void listValueStart(int size) {
        List<Object> list = new ArrayList<>(size);
        context.addItem(list);
        context.pushValue(new ListCdtValue(list, size));
    }

    /**
     * Nested maps are always HashMap, whatever order the enclosing bin has.
     */
    @Override
    public void mapValueStart(int size) {
        Map<Object, Object> map = new HashMap<>(size);
        context.addItem(map);
        context.pushValue(new MapCdtValue(map, size));
    }

    @Override
    public void recordEnd() {
        // With assertions enabled, checks that every list and map received all its items.
        assert context.isEmpty();
    }

    @Override
    public void nilValue() {
        context.addItem(null);
    }

    @Override
    public void booleanValue(boolean value) {
        context.addItem(value);
    }

    @Override
    public void integerValue(long value) {
        context.addItem(value);
    }

    @Override
    public void integerValue(BigInteger value) {
        context.addItem(value);
    }

    @Override
    public void floatValue(double value) {
        context.addItem(value);
    }

    @Override
    public void binaryValue(ByteBuffer value) {
        context.addItem(copyBytes(value));
    }

    @Override
    public void extensionValue(byte type, ByteBuffer value) {
        context.addItem(copyBytes(value));
    }

    @Override
    public void stringValue(String value) {
        context.addItem(value);
    }

    @Override
    public void geoJsonValue(String value) {
        context.addItem(value);
    }

    /**
     * Copies the bytes between position and limit. With a backing array the buffer's position is
     * unchanged; otherwise get advances it to the limit.
     */
    private byte[] copyBytes(ByteBuffer value) {
        if (value.hasArray()) {
            return Arrays.copyOfRange(value.array(), value.arrayOffset() + value.position(), value.arrayOffset() + value.limit());
        } else {
            byte[] data = new byte[value.remaining()];
            value.get(data);
            return data;
        }
    }

    /**
     * Stack of unfinished containers; the top one receives the next item.
     */
    private class Context {
        Stack<CdtValue> values;

        Context() {
            values = new Stack<>();
        }

        /**
         * A container created with size 0 is already complete and is never pushed, so no items are
         * routed to it.
         */
        void pushValue(CdtValue val) {
            if (!val.complete()) {
                values.push(val);
            }
        }

        /**
         * Pops the top as soon as it has all its items, so the next item goes to the enclosing
         * container.
         */
        void addItem(Object item) {
            assert !values.isEmpty();
            CdtValue val = values.peek();
            val.addItem(item);
            if (val.complete()) {
                values.pop();
            }
        }

        boolean isEmpty() {
            return values.isEmpty();
        }
    }

    /**
     * Counts down the items a container still needs; it is complete when the count reaches zero.
     */
    private abstract class CdtValue {
        private int itemsExpected;

        protected CdtValue(int size) {
            itemsExpected = size;
        }

        final void addItem(Object item) {
            this.itemsExpected--;
            this.add(item);
        }

        final boolean complete() {
            return this.itemsExpected == 0;
        }

        protected abstract void add(Object item);
    }

    class ListCdtValue extends CdtValue {
        private List<Object> list;

        ListCdtValue(List<Object> list, int size) {
            super(size);
            this.list = list;
        }

        @Override
        protected void add(Object item) {
            list.add(item);
        }
    }

    /**
     * Expects two items per entry, a key and then its value, so a map of 3 entries is complete
     * after 6 items.
     */
    class MapCdtValue extends CdtValue {
        private Map<Object, Object> map;
        /**
         * Key waiting for its value; null while the next item is to be taken as a key.
         */
        private Object key;

        MapCdtValue(Map<Object, Object> map, int size) {
            super(size * 2);
            this.map = map;
            this.key = null;
        }

        @Override
        protected void add(Object item) {
            // Items alternate between map key and map value
            if (key == null) {
                key = item;
            } else {
                map.put(key, item);
                key = null;
            }
        }
    }
}
