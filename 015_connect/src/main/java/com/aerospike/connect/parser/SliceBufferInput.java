/*
 * Presents exactly size bytes of the parser's input, starting at a position in its current buffer,
 * as a MessageBufferInput. The first next returns the tail of that buffer, and later calls pull
 * from the shared parent. Each buffer is cut at the slice end, and bufferRemaining keeps the bytes
 * past that end for remainingBuffer.
 */
package com.aerospike.connect.parser;

import java.io.IOException;

import org.msgpack.core.buffer.MessageBuffer;
import org.msgpack.core.buffer.MessageBufferInput;

class SliceBufferInput implements MessageBufferInput {

	private MessageBufferInput input;
	private MessageBuffer buffer;
	private int sliceRemaining;
	private int bufferRemaining;
	private boolean initial;

	public SliceBufferInput(MessageBufferInput input, MessageBuffer buffer,
			int position, int size) {
		this.input = input;
		this.buffer = buffer.slice(position, buffer.size() - position);
		this.sliceRemaining = size;
		// Example: a 100-byte tail with size 30 leaves 70, which remainingBuffer returns even if
		// next is never called.
		this.bufferRemaining = Math.max(0, this.buffer.size() - this.sliceRemaining);
		this.initial = true;
	}

	/**
	 * Leaves the parent open because the parser keeps reading from it.
	 */
	@Override
	public void close() throws IOException {
		// do nothing here
	}

	@Override
	public MessageBuffer next() throws IOException {
		if (this.sliceRemaining == 0) {
			// return null if we reached the end
			return null;
		}
		MessageBuffer next;
		if (this.initial) {
			this.initial = false;
			next = this.buffer;
		}
		else {
			next = this.input.next();
		}
		this.buffer = next;
		if (next == null) {
			return null;
		}
		this.bufferRemaining = Math.max(0, this.buffer.size() - this.sliceRemaining);

		if (this.bufferRemaining > 0) {
			int size = next.size() - this.bufferRemaining;
			// already make sure the slice is within the size we want
			next = next.slice(0, size);
		}
		this.sliceRemaining -= next.size();
		return next;
	}

	public MessageBuffer remainingBuffer() {
		if (this.buffer == null) { 
			return null;
		}
		int offset = this.buffer.size() - this.bufferRemaining;
		return this.buffer.slice(offset, this.bufferRemaining);
	}

}
