/*
 * Contract for a format-specific encoder: hand out a handler that receives parse output, then
 * build a Record from what it gathered, calling getContentHandler before createRecord.
 */
package com.aerospike.connect.kafka;

import com.aerospike.connect.data.Key;
import com.aerospike.connect.handler.ContentHandler;

import java.io.IOException;
import java.io.InputStream;

public interface MessageCreator {
    ContentHandler getContentHandler(InputStream input) throws IOException;
    Record createRecord(String topic, Key key);
}
