/*
 * Same role as the JSON creator but for MessagePack: a MsgpackHandler writes value and key bytes
 * straight into two msgpack ArrayBufferOutput buffers, with no DataOutput wrapper. createRecord
 * copies their contents into a Record together with the routed topic and key. The buffers are not
 * reset, so one instance serves one message.
 */
package com.aerospike.connect.kafka;

import com.aerospike.connect.data.Key;
import com.aerospike.connect.handler.ContentHandler;
import com.aerospike.connect.handler.MsgpackHandler;

import java.io.InputStream;

import org.msgpack.core.buffer.ArrayBufferOutput;

public class MsgPackMessageCreator implements MessageCreator {

    private static final String FORMAT = "msgpack";

    public static String getFormatName() {
        return FORMAT;
    }

    private final ArrayBufferOutput valueBuffer;
    private final ArrayBufferOutput keyBuffer;

    public MsgPackMessageCreator() {
        valueBuffer = new ArrayBufferOutput();
        keyBuffer = new ArrayBufferOutput();
    }

    @Override
    public ContentHandler getContentHandler(InputStream input) {
        return new MsgpackHandler(valueBuffer, keyBuffer);
    }

    @Override
    public Record createRecord(String topic, Key key) {
        // toByteArray returns a copy of everything written so far, so this must run after parsing
        // has filled the buffers.
        byte[] valueBytes = valueBuffer.toByteArray();
        byte[] keyBytes = keyBuffer.toByteArray();

        return new Record(topic, key, keyBytes, valueBytes);
    }
}
