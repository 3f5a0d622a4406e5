/*
 * Turns the record events of a ContentHandler into MessagePack: each record becomes one message in
 * the payload stream, and when a key buffer is given the record key is also packed on its own into
 * that second stream. A write is framed by recordStart, which emits the headers and a bins array
 * sized from the metadata. It is followed by one bin callback per bin, with nested value callbacks
 * for lists and maps, and then recordEnd, which flushes both packers. A delete is a single
 * recordDelete that packs and flushes at once. IOExceptions from the packer are rethrown as
 * ContentHandlerException.
 */
package com.aerospike.connect.handler;

import com.aerospike.connect.data.Key;
import com.aerospike.connect.data.ListOrder;
import com.aerospike.connect.data.MapOrder;
import com.aerospike.connect.data.Value;
import com.aerospike.connect.data.XdrRecordMetadata;
import com.aerospike.connect.outbound.AerospikeOperation;
import com.aerospike.connect.outbound.ParticleType;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessagePacker;
import org.msgpack.core.buffer.MessageBufferOutput;

public class MsgpackHandler implements ContentHandler {
	/**
	 * Every message is a three-element array: this version byte, the message type, then a
	 * type-specific body array.
	 */
	private static final byte MESSAGE_FORMAT_VERSION = 1;

	// Note: sizeof(uint8_t)
	private static final byte MESSAGE_TYPE_WRITE = 1;
	/**
	 * A delete body is [key, flags]; a write body is [key, generation, expiry, last-update ms,
	 * bins].
	 */
	private static final byte MESSAGE_TYPE_DELETE = 2;

	/**
	 * Bit set in the delete flags byte: a durable delete packs flags 1, a plain delete packs 0.
	 */
	private static final byte FLAGS_DURABLE_DELETE = 1;

	private static final Logger logger = LogManager.getLogger();

	private MessagePacker payloadPacker;
	/**
	 * Stays null without a key buffer, and every key write and flush is then skipped.
	 */
	private MessagePacker keyPacker;

	public MsgpackHandler(MessageBufferOutput payloadBuffer,
			MessageBufferOutput keyBuffer) {
		payloadPacker = MessagePack.newDefaultPacker(payloadBuffer);
		if (keyBuffer != null) {
			keyPacker = MessagePack.newDefaultPacker(keyBuffer);
		}
	}

	public void close() throws IOException {
		payloadPacker.close();
	}

	@Override
	public void recordStart(XdrRecordMetadata meta)
			throws ContentHandlerException {
		Key key = meta.getKey();
		int bins = meta.getNBins();
		try {
			packMessageHeader(MESSAGE_TYPE_WRITE);
			// The five body elements follow. The bins array header is written now with the count
			// from the metadata, so exactly that many bin callbacks must come before recordEnd or
			// the message is left incomplete.
			payloadPacker.packArrayHeader(5);
			packKey(payloadPacker, key);
			payloadPacker.packInt(meta.getGeneration());
			payloadPacker.packInt(meta.getExpiryTime());
			payloadPacker.packLong(meta.getLastUpdateTimeMs());
			payloadPacker.packArrayHeader(bins);
			// The key is packed here but not flushed; recordEnd flushes it together with the
			// payload.
			if (keyPacker != null) {
				packKey(keyPacker, key);
			}
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void recordDelete(XdrRecordMetadata meta)
			throws ContentHandlerException {
		Key key = meta.getKey();
		boolean durableDelete = meta.getOperation() == AerospikeOperation.DURABLE_DELETE;
		try {
			packMessageHeader(MESSAGE_TYPE_DELETE);
			payloadPacker.packArrayHeader(2);
			packKey(payloadPacker, key);
			byte flags = 0;
			if (durableDelete) {
				flags |= FLAGS_DURABLE_DELETE;
			}
			payloadPacker.packByte(flags);
			if (keyPacker != null) {
				packKey(keyPacker, key);
			}
			// A delete has no end event, so both streams are flushed here.
			flush();
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void booleanBin(String name, boolean value)
			throws ContentHandlerException {
		try {
			packBinHeader(name, ParticleType.BOOLEAN);
			payloadPacker.packBoolean(value);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void integerBin(String name, long value)
			throws ContentHandlerException {
		try {
			logger.debug("Packing integer bin: {}={}", name, value);
			packBinHeader(name, ParticleType.INTEGER);
			payloadPacker.packLong(value);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void doubleBin(String name, double value)
			throws ContentHandlerException {
		try {
			packBinHeader(name, ParticleType.DOUBLE);
			payloadPacker.packDouble(value);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void stringBin(String name, String value)
			throws ContentHandlerException {
		try {
			packBinHeader(name, ParticleType.STRING);
			payloadPacker.packString(value);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void blobBin(String name, ParticleType type, ByteBuffer value)
			throws ContentHandlerException {
		try {
			packBinHeader(name, type);
			// The length comes from capacity rather than the remaining bytes, so all capacity
			// bytes are written whatever the buffer's position or limit.
			payloadPacker.packBinaryHeader(value.capacity());
			addPayload(payloadPacker, value);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void geoJsonBin(String name, String geoJsonValue)
			throws ContentHandlerException {
		try {
			packBinHeader(name, ParticleType.GEOJSON);
			payloadPacker.packString(geoJsonValue);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void listBin(String name, int size, ListOrder order)
			throws ContentHandlerException {
		try {
			// The list order byte travels in the bin header's flags slot. The array header
			// follows, and size element values must then be sent.
			packBinHeader(name, ParticleType.LIST, order.asByte());
			listValueStart(size);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void mapBin(String name, int size, MapOrder order)
			throws ContentHandlerException {
		try {
			packBinHeader(name, ParticleType.MAP, order.asByte());
			// A MessagePack map header counts pairs, so size 3 needs six value callbacks: key then
			// value for each entry.
			mapValueStart(size);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void recordEnd() throws ContentHandlerException {
		try {
			logger.debug("Generated msgpack payload of {} bytes",
					payloadPacker.getTotalWrittenBytes());

			flush();
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	/*
	 * Value handlers.
	 */

	@Override
	public void listValueStart(int size)
			throws ContentHandlerException {
		try {
			// Serves both list bins and lists nested inside a value; the caller must follow with
			// size values.
			payloadPacker.packArrayHeader(size);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void mapValueStart(int size) throws ContentHandlerException {
		try {
			payloadPacker.packMapHeader(size);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void nilValue() throws ContentHandlerException {
		try {
			payloadPacker.packNil();
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void booleanValue(boolean value) throws ContentHandlerException {
		try {
			payloadPacker.packBoolean(value);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void integerValue(long value) throws ContentHandlerException {
		try {
			payloadPacker.packLong(value);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void integerValue(BigInteger value) throws ContentHandlerException {
		try {
			// msgpack-java rejects values outside the range -2^63 to 2^64-1 with an
			// IllegalArgumentException, which is not an IOException and so is not wrapped here.
			payloadPacker.packBigInteger(value);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void floatValue(double value) throws ContentHandlerException {
		try {
			payloadPacker.packDouble(value);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void binaryValue(ByteBuffer value) throws ContentHandlerException {
		try {
			int size = value.capacity();
			logger.debug("Packing binary value of size {}", size);
			payloadPacker.packBinaryHeader(size);
			addPayload(payloadPacker, value);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void extensionValue(byte type, ByteBuffer value)
			throws ContentHandlerException {
		 try {
			int size = value.capacity();
			// The header carries the caller's type code and the buffer's full capacity as the
			// length.
			payloadPacker.packExtensionTypeHeader(type, size);
			addPayload(payloadPacker, value);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void stringValue(String value) throws ContentHandlerException {
		try {
			logger.debug("Packing string value: \"{}\"", value);
			payloadPacker.packString(value);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	@Override
	public void geoJsonValue(String value) throws ContentHandlerException {
		try {
			// Encoded with the platform default charset. geoJsonBin packs a plain string, but a
			// nested GeoJSON value becomes an extension whose type code is the GEOJSON particle
			// byte.
			byte[] bytes = value.getBytes();
			payloadPacker.packExtensionTypeHeader(ParticleType.GEOJSON.asByte(), bytes.length);
			payloadPacker.addPayload(bytes);
		} catch (IOException e) {
			throw new ContentHandlerException(e);
		}
	}

	/*
	 * Helpers.
	 */

	private void packMessageHeader(byte messageType) throws IOException {
		// The three-element outer array is completed by the body array that the caller packs next.
		payloadPacker.packArrayHeader(3);
		payloadPacker.packByte(MESSAGE_FORMAT_VERSION);
		payloadPacker.packByte(messageType);
	}

	private void packKey(MessagePacker packer, Key key) throws IOException {
		String namespace = key.getNamespace();
		String set = key.getSet();
		byte[] digest = key.getDigest();
		Value userKey = key.getUserKey();

		// Always four elements so readers can index by position: namespace, set, digest as binary,
		// then user key. Each missing part is packed as nil.
		packer.packArrayHeader(4);
		if (namespace != null) {
			packer.packString(namespace);
		} else {
			packer.packNil();
		}
		if (set != null) {
			packer.packString(set);
		} else {
			packer.packNil();
		}
		if (digest != null) {
			packer.packBinaryHeader(digest.length);
			packer.addPayload(digest);
		} else {
			packer.packNil();
		}
		if (userKey != null) {
			switch (userKey.getType()) {
			case INTEGER:
				packer.packLong(userKey.getAsInteger());
				break;
			case STRING:
				packer.packString(userKey.getAsString());
				break;
			case DOUBLE:
				packer.packDouble(userKey.getAsDouble());
				break;
			case BLOB:
				byte[] bytes = userKey.getAsBlob();
				packer.packBinaryHeader(bytes.length);
				packer.addPayload(bytes);
				break;
			// Any other user key type is replaced by nil with a warning, which keeps the key array
			// at four elements.
			default:
				logger.warn("Unsupported user key type: {}", userKey.getType());
				packer.packNil();
				break;
			}
		} else {
			packer.packNil();
		}
	}

	private void packBinHeader(String name, ParticleType type)
			throws IOException {
		packBinHeader(name, type, 0);
	}

	private void packBinHeader(String name, ParticleType type, int flags)
			throws IOException {
		// Each bin is [name, particle type byte, flags, value]; the caller packs the value right
		// after this header.
		payloadPacker.packArrayHeader(4);
		payloadPacker.packString(name);
		payloadPacker.packByte(type.asByte());
		payloadPacker.packInt(flags);
	}

	private void addPayload(MessagePacker packer, ByteBuffer value)
			throws IOException {
		// Heap buffers are written straight from the backing array, starting at arrayOffset. For
		// example, a slice at offset 4 with capacity 10 writes array bytes 4 to 13.
		if (value.hasArray()) {
			byte[] bytes = value.array();
			packer.addPayload(bytes, value.arrayOffset(), value.capacity());
		} else {
			// Direct buffers are copied with a relative get, which reads from the current position
			// and advances it. Position must therefore be 0 and limit must equal capacity, or get
			// throws BufferUnderflowException.
			byte[] bytes = new byte[value.capacity()];
			value.get(bytes);
			packer.addPayload(bytes);
		}
	}

	private void flush() throws IOException {
		payloadPacker.flush();
		if (keyPacker != null) {
			keyPacker.flush();
		}
	}
}
