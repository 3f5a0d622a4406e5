/*
 * Passes record start and delete events on to a wrapped handler, then keeps the key of the latest
 * record so callers can read it through getKey.
 */
package com.aerospike.connect.handler;

import com.aerospike.connect.data.Key;
import com.aerospike.connect.data.XdrRecordMetadata;

public class KeyExtractor
extends ForwardingContentHandler {
	private Key key;

	public KeyExtractor(ContentHandler handler) {
		super(handler);
	}

	public Key getKey() {
		return key;
	}

	@Override
	public void recordStart(XdrRecordMetadata meta)
			throws ContentHandlerException {
		super.recordStart(meta);
		// Set only after forwarding, so if the wrapped handler throws, the previous key remains.
		this.key = meta.getKey();
	}

	@Override
	public void recordDelete(XdrRecordMetadata meta)
			throws ContentHandlerException {
		super.recordDelete(meta);
		this.key = meta.getKey();
	}
}
