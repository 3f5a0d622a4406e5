/*
 * Passes each event through to the wrapped handler and also remembers the key of the latest record
 * start or delete. getKey returns that key, and it stays null until one has been seen.
 */
package com.aerospike.connect.handler;

import com.aerospike.connect.data.Key;
import com.aerospike.connect.data.Metadata;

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
	public void recordStart(Key key, Metadata meta, int noBins)
			throws ContentHandlerException {
		super.recordStart(key, meta, noBins);
		this.key = key;
	}

	@Override
	public void recordDelete(Key key, boolean durableDelete)
			throws ContentHandlerException {
		super.recordDelete(key, durableDelete);
		this.key = key;
	}
}
