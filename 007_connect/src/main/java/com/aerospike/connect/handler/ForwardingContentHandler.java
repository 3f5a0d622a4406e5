/*
 * Decorator base for ContentHandler: each callback it overrides is passed unchanged to the wrapped
 * handler. A subclass overrides only the events it needs to observe or alter, and calls super so
 * the event stream still reaches the delegate. Callbacks arrive at the delegate in the same order
 * they reach this class, which matters for handlers whose output depends on that order, such as
 * one writing nested structures.
 */
package com.aerospike.connect.handler;

import com.aerospike.connect.data.ListOrder;
import com.aerospike.connect.data.MapOrder;
import com.aerospike.connect.data.XdrRecordMetadata;
import com.aerospike.connect.outbound.ParticleType;

import java.math.BigInteger;
import java.nio.ByteBuffer;

public abstract class ForwardingContentHandler
implements ContentHandler {
	/**
	 * Never null-checked: a null delegate fails with a NullPointerException on the first callback
	 * rather than at construction.
	 */
	private ContentHandler handler;

	public ForwardingContentHandler(ContentHandler handler) {
		this.handler = handler;
	}

	@Override
	public void recordStart(XdrRecordMetadata meta)
					throws ContentHandlerException {
		// Record boundaries are forwarded like every other event. A subclass that overrides
		// recordStart or recordEnd without calling super leaves the delegate with unbalanced
		// record events.
		handler.recordStart(meta);
	}

	@Override
	public void recordEnd() throws ContentHandlerException {
		handler.recordEnd();
	}

	@Override
	public void recordDelete(XdrRecordMetadata meta)
			throws ContentHandlerException {
		handler.recordDelete(meta);
	}

	@Override
	public void booleanBin(String name, boolean value)
			throws ContentHandlerException {
		handler.booleanBin(name, value);
	}

	@Override
	public void integerBin(String name, long value)
			throws ContentHandlerException {
		handler.integerBin(name, value);
	}

	@Override
	public void doubleBin(String name, double value)
			throws ContentHandlerException {
		handler.doubleBin(name, value);
	}

	@Override
	public void stringBin(String name, String value)
			throws ContentHandlerException {
		handler.stringBin(name, value);
	}

	@Override
	public void blobBin(String name, ParticleType type, ByteBuffer value)
			throws ContentHandlerException {
		handler.blobBin(name, type, value);
	}

	@Override
	public void geoJsonBin(String name, String value)
			throws ContentHandlerException {
		handler.geoJsonBin(name, value);
	}

	@Override
	public void listBin(String name, int size, ListOrder order)
			throws ContentHandlerException {
		// Container callbacks carry only the element count; the elements follow as separate value
		// callbacks, which pass through here one by one.
		handler.listBin(name, size, order);
	}

	@Override
	public void mapBin(String name, int size, MapOrder order)
			throws ContentHandlerException {
		handler.mapBin(name, size, order);
	}

	@Override
	public void listValueStart(int size)
			throws ContentHandlerException {
		handler.listValueStart(size);
	}

	@Override
	public void mapValueStart(int size) throws ContentHandlerException {
		handler.mapValueStart(size);
	}

	@Override
	public void nilValue() throws ContentHandlerException {
		handler.nilValue();
	}

	@Override
	public void booleanValue(boolean value) throws ContentHandlerException {
		handler.booleanValue(value);
	}

	@Override
	public void integerValue(long value) throws ContentHandlerException {
		handler.integerValue(value);
	}

	@Override
	public void integerValue(BigInteger value) throws ContentHandlerException {
		// Both integer overloads are forwarded, so BigInteger values reach the delegate without
		// being converted to long.
		handler.integerValue(value);
	}

	@Override
	public void floatValue(double value) throws ContentHandlerException {
		handler.floatValue(value);
	}

	@Override
	public void binaryValue(ByteBuffer value) throws ContentHandlerException {
		handler.binaryValue(value);
	}

	@Override
	public void extensionValue(byte type, ByteBuffer value)
			throws ContentHandlerException {
		handler.extensionValue(type, value);
	}

	@Override
	public void stringValue(String value) throws ContentHandlerException {
		handler.stringValue(value);
	}

	@Override
	public void geoJsonValue(String value) throws ContentHandlerException {
		handler.geoJsonValue(value);
	}
}
