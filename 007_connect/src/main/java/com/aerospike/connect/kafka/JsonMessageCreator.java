/*
 * Collects JSON-encoded value and key bytes while a request body is parsed, then packages them
 * with the routed topic and key into a Record. getContentHandler wraps both buffers for a
 * JsonHandler to write into. createRecord copies whatever the buffers hold, so it must be called
 * after parsing ends. Nothing here resets the buffers, so one instance suits one message.
 */
package com.aerospike.connect.kafka;

import com.aerospike.connect.data.Key;
import com.aerospike.connect.handler.ContentHandler;
import com.aerospike.connect.handler.JsonHandler;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class JsonMessageCreator implements MessageCreator {

    private static final String FORMAT = "json";

    public static String getFormatName() {
        return FORMAT;
    }

    private final ByteArrayOutputStream valueBuffer;
    private final ByteArrayOutputStream keyBuffer;

    public JsonMessageCreator() {
        valueBuffer = new ByteArrayOutputStream();
        keyBuffer = new ByteArrayOutputStream();
    }

    @Override
    public ContentHandler getContentHandler(InputStream input) throws IOException {
        // Each call wraps the same two buffers, so a second handler would append after the first
        // one's bytes.
        DataOutput valueOutput = new DataOutputStream(valueBuffer);
        DataOutput keyOutput = new DataOutputStream(keyBuffer);

        return new JsonHandler(valueOutput, keyOutput);
    }

    @Override
    public Record createRecord(String topic, Key key) {
        // toByteArray returns a copy of the bytes written so far; anything written after this call
        // does not reach the record.
        byte[] valueBytes = valueBuffer.toByteArray();
        byte[] keyBytes = keyBuffer.toByteArray();

        return new Record(topic, key, keyBytes, valueBytes);
    }
}
