/*
 * Turns parser callbacks into JSON with Jackson. Each record becomes one JSON object on the
 * payload output. When a second output is given, the record key alone is also written there. A
 * write record starts with recordStart, which opens the message object and a "bins" array; each
 * bin call then appends one complete bin object, and recordEnd closes both and flushes.
 * recordDelete writes and flushes a whole delete object by itself. List and map contents arrive as
 * a flat stream of value calls, so a stack of Context objects counts the values each open array or
 * object still needs and closes it when that count reaches zero.
 */
package com.aerospike.connect.handler;

import com.aerospike.connect.data.Key;
import com.aerospike.connect.data.ListOrder;
import com.aerospike.connect.data.MapOrder;
import com.aerospike.connect.data.Value;
import com.aerospike.connect.data.XdrRecordMetadata;
import com.aerospike.connect.outbound.AerospikeOperation;
import com.aerospike.connect.outbound.ParticleType;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;

import java.io.DataOutput;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Content handler that renders content as JSON.
 *
 * @see RecordObjectHandler
 */
public class JsonHandler implements ContentHandler {
    /**
     * Values of the "msg" field, which tell a reader whether the object describes a write or a
     * delete.
     */
    private static final String MESSAGE_TYPE_WRITE = "write";
    private static final String MESSAGE_TYPE_DELETE = "delete";
    private static final Logger logger = LogManager.getLogger();
    private final JsonFactory jsonFactory;
    /**
     * Receives every message object; created once in the constructor and reused for all records.
     */
    private JsonGenerator payloadGenerator;
    /**
     * Receives only the key array of each record; null when the one-argument constructor is used,
     * and then every key write and flush to it is skipped.
     */
    private JsonGenerator keyGenerator;
    /**
     * Open list and map levels, innermost on top; empty between records once every container has
     * been closed.
     */
    private Stack<Context> context;
    /**
     * Mirrors the top of the stack so value methods need not peek; null when no list or map is
     * open.
     */
    private Context currentContext;

    /**
     * Payload-only handler: passing a null key output means no key generator is created.
     */
    public JsonHandler(DataOutput payload) throws IOException {
        this(payload, null);
    }

    public JsonHandler(DataOutput payload, DataOutput key) throws IOException {
        this.jsonFactory = new JsonFactory();
        this.context = new Stack<>();
        this.payloadGenerator = this.jsonFactory.createGenerator(payload);
        if (key != null) {
            this.keyGenerator = this.jsonFactory.createGenerator(key);
        }
    }

    /**
     * Leaves the message object and its "bins" array open so bin methods can append to them;
     * recordEnd writes the matching closing tokens. The output so far looks like
     * {"msg":"write","key":[...],"gen":..,"exp":..,"lut":..,"bins":[ and the key output receives
     * the same key array as a separate JSON value.
     */
    @Override
    public void recordStart(XdrRecordMetadata meta) throws ContentHandlerException {
        Key key = meta.getKey();
        try {
            writeMessageHeader(MESSAGE_TYPE_WRITE);
            payloadGenerator.writeFieldName("key");
            writeKey(payloadGenerator, key);
            payloadGenerator.writeNumberField("gen", meta.getGeneration());
            payloadGenerator.writeNumberField("exp", meta.getExpiryTime());
            payloadGenerator.writeNumberField("lut", meta.getLastUpdateTimeMs());
            payloadGenerator.writeArrayFieldStart("bins");
            if (keyGenerator != null) {
                writeKey(keyGenerator, key);
            }
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    /**
     * Writes a complete object such as {"msg":"delete","key":[...],"durable":true} and flushes it.
     * No bins array is opened, so the delete message is finished without recordEnd.
     */
    @Override
    public void recordDelete(XdrRecordMetadata meta) throws ContentHandlerException {
        Key key = meta.getKey();
        boolean durableDelete = meta.getOperation() == AerospikeOperation.DURABLE_DELETE;
        try {
            writeMessageHeader(MESSAGE_TYPE_DELETE);
            payloadGenerator.writeFieldName("key");
            writeKey(payloadGenerator, key);
            // An ordinary delete leaves out the durable field rather than writing false.
            if (durableDelete) {
                payloadGenerator.writeBooleanField("durable", true);
            }
            payloadGenerator.writeEndObject();
            if (keyGenerator != null) {
                writeKey(keyGenerator, key);
            }
            flush();
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    /**
     * Each scalar bin method writes one self-contained object {"name":..,"type":..,"value":..}
     * into the open bins array; the type strings are bool, int, float, str, blob and geojson.
     */
    @Override
    public void booleanBin(String name, boolean value) throws ContentHandlerException {
        try {
            payloadGenerator.writeStartObject();
            payloadGenerator.writeStringField("name", name);
            payloadGenerator.writeStringField("type", "bool");
            payloadGenerator.writeBooleanField("value", value);
            payloadGenerator.writeEndObject();
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    @Override
    public void integerBin(String name, long value) throws ContentHandlerException {
        try {
            payloadGenerator.writeStartObject();
            payloadGenerator.writeStringField("name", name);
            payloadGenerator.writeStringField("type", "int");
            payloadGenerator.writeNumberField("value", value);
            payloadGenerator.writeEndObject();
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    @Override
    public void doubleBin(String name, double value) throws ContentHandlerException {
        try {
            payloadGenerator.writeStartObject();
            payloadGenerator.writeStringField("name", name);
            payloadGenerator.writeStringField("type", "float");
            payloadGenerator.writeNumberField("value", value);
            payloadGenerator.writeEndObject();
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    @Override
    public void stringBin(String name, String value) throws ContentHandlerException {
        try {
            payloadGenerator.writeStartObject();
            payloadGenerator.writeStringField("name", name);
            payloadGenerator.writeStringField("type", "str");
            payloadGenerator.writeStringField("value", value);
            payloadGenerator.writeEndObject();
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    /**
     * The particle type is not written, only the bytes, which Jackson writes as base64 text.
     */
    @Override
    public void blobBin(String name, ParticleType type, ByteBuffer value) throws ContentHandlerException {
        try {
            byte[] data = new byte[value.capacity()];
            value.get(data);
            payloadGenerator.writeStartObject();
            payloadGenerator.writeStringField("name", name);
            payloadGenerator.writeStringField("type", "blob");
            payloadGenerator.writeBinaryField("value", data);
            payloadGenerator.writeEndObject();
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    /**
     * The GeoJSON text is parsed and its token structure copied, so the value appears as nested
     * JSON rather than as a quoted string.
     */
    @Override
    public void geoJsonBin(String name, String value) throws ContentHandlerException {
        try {
            logger.debug("Parsing GeoJSON value: \"{}\"", value);
            JsonParser parser = jsonFactory.createParser(value);
            // Moves the parser onto the first token; copyCurrentStructure copies the whole
            // structure that starts at the current token.
            parser.nextToken();
            payloadGenerator.writeStartObject();
            payloadGenerator.writeStringField("name", name);
            payloadGenerator.writeStringField("type", "geojson");
            payloadGenerator.writeFieldName("value");
            payloadGenerator.copyCurrentStructure(parser);
            payloadGenerator.writeEndObject();
        } catch (JsonParseException e) {
            throw new ContentHandlerException("Error parsing GeoJSON value", e);
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    /**
     * Opens the bin object through an ObjectContext sized for one name/value pair, so it closes
     * itself once its single value, the list, is done. Its fixed fields are written directly, and
     * the one valueWritten call counts the "value" field name. For a list bin [1,"a"], the array
     * context counts 2, 1, 0; endContext then writes ] and credits the bin object, whose count
     * reaches 0 and writes }.
     */
    @Override
    public void listBin(String name, int size, ListOrder order) throws ContentHandlerException {
        try {
            Context ctx = new ObjectContext(this, 1);
            this.startContext(ctx);
            ctx.writeStart(payloadGenerator);
            payloadGenerator.writeStringField("name", name);
            payloadGenerator.writeStringField("type", "list");
            // Only an ordered list gets an "ordered" field; every other order leaves it out.
            switch (order) {
                case ORDERED:
                    payloadGenerator.writeBooleanField("ordered", true);
                    break;
                default:
                    break;
            }
            payloadGenerator.writeFieldName("value");
            ctx.valueWritten();
            listValueStart(size);
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    @Override
    public void mapBin(String name, int size, MapOrder order) throws ContentHandlerException {
        try {
            Context ctx = new ObjectContext(this, 1);
            this.startContext(ctx);
            ctx.writeStart(payloadGenerator);
            payloadGenerator.writeStringField("name", name);
            payloadGenerator.writeStringField("type", "map");
            // Key-ordered and key-value-ordered maps get an "order" field; any other order writes
            // none.
            switch (order) {
                case KEY:
                    payloadGenerator.writeStringField("order", "key");
                    break;
                case KEY_VALUE:
                    payloadGenerator.writeStringField("order", "key-value");
                    break;
                default:
                    break;
            }
            payloadGenerator.writeFieldName("value");
            ctx.valueWritten();
            // The map contents form a nested ObjectContext, so the bin object closes once the map
            // closes, as in listBin.
            mapValueStart(size);
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    /**
     * Pushes an array context that expects size values. The parent is not credited here but only
     * when endContext closes this array, so a nested list counts as one value of its parent.
     */
    @Override
    public void listValueStart(int size) throws ContentHandlerException {
        try {
            Context ctx = new ArrayContext(this, size);
            startContext(ctx);
            ctx.writeStart(payloadGenerator);
            // With no elements coming, no value call will ever bring the count to zero, so the
            // array is closed at once, which also credits the parent.
            if (size == 0) {
                endContext();
            }
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    /**
     * Size counts entries, and ObjectContext doubles it because each entry arrives as a key call
     * followed by a value call; a map of 2 entries closes after 4 calls.
     */
    @Override
    public void mapValueStart(int size) throws ContentHandlerException {
        try {
            Context ctx = new ObjectContext(this, size);
            startContext(ctx);
            ctx.writeStart(payloadGenerator);
            if (size == 0) {
                endContext();
            }
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    /**
     * Closes the bins array and the message object opened by recordStart, then flushes both
     * outputs. The assertion, active only when assertions are enabled, checks that every list and
     * map was closed.
     */
    @Override
    public void recordEnd() throws ContentHandlerException {
        try {
            assert context.isEmpty();
            payloadGenerator.writeEndArray();
            payloadGenerator.writeEndObject();
            flush();
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    /**
     * This and the other value methods except integerValue and stringValue reject a call at a key
     * position, because only strings and integers are written as JSON field names here.
     */
    @Override
    public void nilValue() throws ContentHandlerException {
        if (currentContext.fieldNameExpected()) {
            throw new ContentHandlerException("Field name expected, but received nil value");
        }
        try {
            payloadGenerator.writeNull();
            currentContext.valueWritten();
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    @Override
    public void booleanValue(boolean value) throws ContentHandlerException {
        if (currentContext.fieldNameExpected()) {
            throw new ContentHandlerException("Field name expected, but received boolean value");
        }
        try {
            payloadGenerator.writeBoolean(value);
            currentContext.valueWritten();
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    /**
     * At a key position the integer is written as a field name through writeFieldId, so a map key
     * 5 becomes the JSON name "5"; otherwise it is written as a number. Either way it counts as
     * one value of the context and flips an object context between key and value.
     */
    @Override
    public void integerValue(long value) throws ContentHandlerException {
        try {
            if (currentContext.fieldNameExpected()) {
                payloadGenerator.writeFieldId(value);
            } else {
                payloadGenerator.writeNumber(value);
            }
            currentContext.valueWritten();
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    @Override
    public void integerValue(BigInteger value) throws ContentHandlerException {
        if (currentContext.fieldNameExpected()) {
            throw new ContentHandlerException("Field name expected, but received BigInteger value");
        }
        try {
            payloadGenerator.writeNumber(value);
            currentContext.valueWritten();
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    @Override
    public void floatValue(double value) throws ContentHandlerException {
        if (currentContext.fieldNameExpected()) {
            throw new ContentHandlerException("Field name expected, but received float value");
        }
        try {
            payloadGenerator.writeNumber(value);
            currentContext.valueWritten();
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    @Override
    public void binaryValue(ByteBuffer value) throws ContentHandlerException {
        if (currentContext.fieldNameExpected()) {
            throw new ContentHandlerException("Field name expected, but received binary value");
        }
        try {
            writeBinary(payloadGenerator, value);
            currentContext.valueWritten();
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    /**
     * The extension type byte is not written, only the bytes, in the same form as binaryValue.
     */
    @Override
    public void extensionValue(byte type, ByteBuffer value) throws ContentHandlerException {
        if (currentContext.fieldNameExpected()) {
            throw new ContentHandlerException("Field name expected, but received extension value");
        }
        try {
            writeBinary(payloadGenerator, value);
            currentContext.valueWritten();
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    /**
     * Serves both as a map key and as a value, depending on the current context's position.
     */
    @Override
    public void stringValue(String value) throws ContentHandlerException {
        try {
            if (currentContext.fieldNameExpected()) {
                payloadGenerator.writeFieldName(value);
            } else {
                payloadGenerator.writeString(value);
            }
            currentContext.valueWritten();
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    /**
     * Parses the text and copies its structure in place of one value, as geoJsonBin does for a
     * bin.
     */
    @Override
    public void geoJsonValue(String value) throws ContentHandlerException {
        if (currentContext.fieldNameExpected()) {
            throw new Error("Field name expected, but received GeoJson value");
        }
        try {
            JsonParser parser = jsonFactory.createParser(value);
            parser.nextToken();
            payloadGenerator.copyCurrentStructure(parser);
            currentContext.valueWritten();
        } catch (JsonParseException e) {
            throw new ContentHandlerException("Error parsing GeoJSON value", e);
        } catch (IOException e) {
            throw new ContentHandlerException(e);
        }
    }

    /**
     * Makes ctx both the top of the stack and the current context; callers then write its opening
     * token.
     */
    private void startContext(Context ctx) {
        logger.debug("Starting new context: {}", ctx);
        this.currentContext = ctx;
        this.context.push(ctx);
    }

    /**
     * Pops the finished context, writes its closing token and credits the new top with one value.
     * That credit can bring the parent to zero, which calls endContext again. So the last element
     * of a list bin closes both the ] and the } in one chain.
     */
    void endContext() throws IOException {
        Context prevContext = this.context.pop();
        prevContext.writeEnd(payloadGenerator);
        logger.debug("Context ended: {}", prevContext);
        // An empty stack means the outermost bin object has closed, so no context is current until
        // the next list or map bin.
        if (this.context.isEmpty()) {
            this.currentContext = null;
        } else {
            this.currentContext = this.context.peek();
            currentContext.valueWritten();
            logger.debug("Current context: {}", this.currentContext);
        }
    }

    /**
     * Opens the message object without closing it; callers add the key and the other fields.
     */
    private void writeMessageHeader(String msgType) throws IOException {
        payloadGenerator.writeStartObject();
        payloadGenerator.writeStringField("msg", msgType);
    }

    /**
     * With a backing array, writes capacity bytes starting at the array offset and leaves the
     * buffer's position unchanged. Otherwise it copies capacity bytes out through get, which
     * advances the position.
     */
    private void writeBinary(JsonGenerator generator, ByteBuffer value) throws IOException {
        if (value.hasArray()) {
            generator.writeBinary(value.array(), value.arrayOffset(), value.capacity());
        } else {
            byte[] data = new byte[value.capacity()];
            value.get(data);
            generator.writeBinary(data);
        }
    }

    /**
     * Writes a missing key as JSON null. Otherwise it writes a four-element array: namespace, set
     * name or null, digest as base64 text, and the user key.
     */
    private void writeKey(JsonGenerator generator, Key key) throws IOException {
        if (key == null) {
            generator.writeNull();
            return;
        }
        generator.writeStartArray();
        generator.writeString(key.getNamespace());
        String setName = key.getSet();
        if (setName != null) {
            generator.writeString(setName);
        } else {
            generator.writeNull();
        }
        generator.writeBinary(key.getDigest());
        writeValue(generator, key.getUserKey());
        generator.writeEndArray();
    }

    /**
     * Writes the user key according to its type. A null user key becomes null, and so does any
     * type other than integer, double, string or blob, which also logs a warning.
     */
    private void writeValue(JsonGenerator generator, Value value) throws IOException {
        if (value == null) {
            generator.writeNull();
            return;
        }
        switch (value.getType()) {
            case INTEGER:
                generator.writeNumber(value.getAsInteger());
                break;
            case DOUBLE:
                generator.writeNumber(value.getAsDouble());
                break;
            case STRING:
                generator.writeString(value.getAsString());
                break;
            case BLOB:
                generator.writeBinary(value.getAsBlob());
                break;
            default:
                logger.warn("Unsupported user key type: {}", value.getType());
                generator.writeNull();
        }
    }

    /**
     * Called only after a message object has been closed, so each finished message reaches both
     * outputs.
     */
    private void flush() throws IOException {
        payloadGenerator.flush();
        if (keyGenerator != null) {
            keyGenerator.flush();
        }
    }

    /**
     * Counts the values one open array or object still needs and, when the count reaches zero,
     * closes it through the handler.
     */
    abstract class Context {
        JsonHandler handler;
        int valuesExpected;

        protected Context(JsonHandler handler, int valuesExpected) {
            this.handler = handler;
            this.valuesExpected = valuesExpected;
        }

        /**
         * The count is checked only for exactly zero, so a container opened with no values must be
         * closed by its creator, as listValueStart and mapValueStart do.
         */
        public void valueWritten() throws IOException {
            this.valuesExpected--;
            if (this.valuesExpected == 0) {
                this.handler.endContext();
            }
        }

        public abstract boolean fieldNameExpected();

        public abstract void writeStart(JsonGenerator generator) throws IOException;

        public abstract void writeEnd(JsonGenerator generator) throws IOException;
    }

    /**
     * Array level: every value is an element, so a field name is never expected.
     */
    class ArrayContext extends Context {
        public ArrayContext(JsonHandler handler, int size) throws IOException {
            super(handler, size);
        }

        @Override
        public boolean fieldNameExpected() {
            return false;
        }

        @Override
        public void writeStart(JsonGenerator generator) throws IOException {
            generator.writeStartArray();
        }

        @Override
        public void writeEnd(JsonGenerator generator) throws IOException {
            generator.writeEndArray();
        }
    }

    /**
     * Object level that expects twice its entry count and alternates between a field name and its
     * value, starting with a name.
     */
    class ObjectContext extends Context {
        boolean fieldNameExpected = true;

        public ObjectContext(JsonHandler handler, int size) throws IOException {
            super(handler, size * 2);
        }

        /**
         * Flips after counting, so the name/value alternation follows each written item; once the
         * count hits zero the context has already ended and the flip no longer matters.
         */
        @Override
        public void valueWritten() throws IOException {
            super.valueWritten();
            this.fieldNameExpected = !this.fieldNameExpected;
        }

        @Override
        public boolean fieldNameExpected() {
            return fieldNameExpected;
        }

        @Override
        public void writeStart(JsonGenerator generator) throws IOException {
            generator.writeStartObject();
        }

        @Override
        public void writeEnd(JsonGenerator generator) throws IOException {
            generator.writeEndObject();
        }
    }
}
