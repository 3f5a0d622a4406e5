/*
 * Decodes one record message from an input stream and reports it to a ContentHandler as events.
 * parse reads a one-byte wire version and an eight-byte protocol header straight from the stream.
 * When the type marks compression, it switches to an inflating stream and reads a second header;
 * it then wraps the stream in msgpack buffers. The 22-byte message header, the key fields and the
 * bins are read through readByte, the number readers, readString and skipBytes, which share buffer
 * and position and move to the next buffer when the current one runs out. A delete becomes one
 * recordDelete call, and a write becomes recordStart, one call per decoded bin, then recordEnd.
 */
package com.aerospike.connect.parser;

import com.aerospike.client.policy.GenerationPolicy;
import com.aerospike.client.policy.RecordExistsAction;
import com.aerospike.connect.data.Key;
import com.aerospike.connect.data.Value;
import com.aerospike.connect.data.XdrRecordMetadata;
import com.aerospike.connect.handler.ContentHandler;
import com.aerospike.connect.handler.ContentHandlerException;
import com.aerospike.connect.outbound.AerospikeOperation;
import com.aerospike.connect.outbound.ParticleType;
import com.aerospike.connect.outbound.parser.StringDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.zip.InflaterInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.msgpack.core.MessagePack;
import org.msgpack.core.MessageUnpacker;
import org.msgpack.core.buffer.InputStreamBufferInput;
import org.msgpack.core.buffer.MessageBuffer;
import org.msgpack.core.buffer.MessageBufferInput;

public class RecordParser {
	/**
	 * Counts its own size byte: size, info1, info2, info3, info4 and status (1 each), then
	 * generation, TTL and a skipped span (4 each), then the field count and op count (2 each),
	 * totalling 22.
	 */
	private static final int MESSAGE_HEADER_SIZE = 22;
	private static final byte HTTP_WIRE_PROTOCOL_VERSION = 1;
	private static final int PROTOCOL_VERSION = 2;
	private static final int MESSAGE_TYPE = 3;
	private static final int COMPRESSED_MESSAGE_TYPE = 4;
	/**
	 * Upper bound for the declared payload size, the inflated size and every field or bin size
	 * passed to checkSize.
	 */
	private static final int PROTO_SIZE_MAX = 128 * 1024 * 1024; // 128 MB
	/**
	 * Zero-length start buffer, so the first read falls through to nextBuffer and getNextBuffer
	 * adds 0 to totalReadBytes for it.
	 */
	private static final MessageBuffer EMPTY_BUFFER = MessageBuffer.wrap(new byte[0]);
	private static final Logger logger = LogManager.getLogger();

	/**
	 * Replaced by parseProtocolHeader with an inflating wrapper for a compressed message, so later
	 * reads see uncompressed bytes.
	 */
	private InputStream inputStream;
	private MessageBufferInput inputBuffers;
	private StringDecoder decoder = new StringDecoder();
	private int bufferSize = 8192;
	/**
	 * buffer, position and totalReadBytes work together: the buffer being read, the index of its
	 * next unread byte, and the sizes of all buffers already left since initBuffers;
	 * getTotalReadBytes adds the last two.
	 */
	private MessageBuffer buffer = EMPTY_BUFFER;
	private int position;
	private long totalReadBytes;
	/**
	 * Scratch space where prepareNumberBuffer assembles a number split across buffers; eight bytes
	 * is the widest number read.
	 */
	private final MessageBuffer numberBuffer = MessageBuffer.allocate(8);
	/**
	 * Start of the number inside the buffer returned by prepareNumberBuffer: the old position in
	 * the current buffer, or 0 in numberBuffer.
	 */
	private int nextReadPosition;
	private ContentHandler handler;

	public RecordParser(InputStream input, ContentHandler handler) {
		this.handler = handler;
		this.inputStream = input;
	}

	public int getBufferSize() {
		return this.bufferSize;
	}

	/**
	 * bufferSize is only read by initBuffers, and the guard refuses a change once any bytes have
	 * been counted into totalReadBytes.
	 */
	public void setBufferSize(int bufferSize) {
		if (this.totalReadBytes > 0) {
			throw new IllegalStateException("setBufferSize() should not be called once parsing has begun");
		}
		this.bufferSize = bufferSize;
	}

	public void parse() throws ParseException {
		try {
			// XDR-specific HTTP wire protocol version
			this.parseHttpWireProtocolVersion(this.inputStream);
			// 1-byte proto version (= 2), 1-byte proto type (= 3 or 4), 6-byte size
			long payloadSize = this.parseProtocolHeader(this.inputStream);
			// possibly inflated stream
			InputStream input = this.inputStream;
			// Counting restarts here, after the nine preamble bytes read directly from the stream,
			// so getTotalReadBytes measures payload bytes only; for a compressed message these are
			// inflated bytes, matching the inner header's size.
			this.initBuffers(input);
			Header header = this.parseMessageHeader();
			// The field count comes from the header, and the fields must be consumed before the
			// bins that follow them.
			Key key = this.parseFields(header.getNumberOfFields());
			this.parseMessageBody(header, key, payloadSize);
			// Payload bytes not consumed by header, fields and bins are skipped, so the stream
			// ends positioned after this message.
			long remaining = payloadSize - this.getTotalReadBytes();
			if (remaining > 0) {
				logger.warn("Remaining unread bytes in input buffer: {}", remaining);
				this.skipBytes(remaining);
			}
			logger.debug("Total bytes read: {}", this.getTotalReadBytes());
		}
		catch (IOException e) {
			// Cleared so the finally block leaves the buffers alone after an I/O failure.
			this.inputBuffers = null;
			logger.error("I/O error parsing the record stream: " + e.getMessage());
			throw new ParseException("I/O error parsing the record stream", e);
		}
		finally {
			// Closes the msgpack input after success or a non-I/O failure; it is still null if
			// parsing failed before initBuffers.
			if (this.inputBuffers != null) {
				try {
					this.inputBuffers.close();
				}
				catch (IOException e) {
					logger.catching(e);
				}
			}
		}
	}

	/**
	 * Wraps the stream, possibly inflated, in msgpack buffers of bufferSize bytes and restarts
	 * byte counting at zero.
	 */
	private void initBuffers(InputStream input) {
		this.inputBuffers = new InputStreamBufferInput(input, this.bufferSize);
		this.totalReadBytes = 0;
		this.position = 0;
	}

	private void parseHttpWireProtocolVersion(InputStream input)
			throws IOException, UnsupportedMessageFormatException {
		// read returns -1 at end of stream, which also fails this check.
		int version = input.read();
		if (version != HTTP_WIRE_PROTOCOL_VERSION) {
			throw new UnsupportedMessageFormatException(
					"Unsupported XDR HTTP wire protocol version " +
					"- expected: " + HTTP_WIRE_PROTOCOL_VERSION +
					", actual: " + version);
		}
	}

	/**
	 * Layout: version byte, type byte, then a six-byte big-endian size. Example: 02 03 00 00 00 00
	 * 01 00 gives version 2, type 3, size 256.
	 */
	private long parseProtocolHeader(InputStream input)
			throws IOException, ParseException {
		byte[] header = this.readBytes(input, 8);
		int version = header[0];
		int type = header[1];
		long size = bytesToLong(header, 2, 6);
		logger.debug("Parsed protocol header: version={}, type={}, size={}", version, type, size);
		if (version != PROTOCOL_VERSION) {
			throw new UnsupportedMessageFormatException(
					"Unsupported protocol version " +
					"- expected: " + PROTOCOL_VERSION +
					", actual: " + version);
		}
		// The limit is checked before the type, so an oversized compressed message is rejected
		// here as well.
		if (size > PROTO_SIZE_MAX) {
			throw new ParseException("Message size exceeds limit: " + size +
					" > " + PROTO_SIZE_MAX);
		}
		// A compressed message has an eight-byte size read by inflateStream, then zlib data whose
		// inflated content begins with its own protocol header; the recursive call reads that
		// header, and its size becomes the payload size.
		if (type == COMPRESSED_MESSAGE_TYPE) {
			input = this.inflateStream(input);
			// set this global (used for reading input)
			this.inputStream = input;
			// this local is for reading proto header
			size = this.parseProtocolHeader(input);
		}
		else if (type != MESSAGE_TYPE) {
			throw new UnsupportedMessageFormatException(
					"Unsupported message type " +
					"- expected: " + MESSAGE_TYPE +
					", actual: " + type);
		}
		return size;
	}

	/**
	 * Accepts the size in either byte order: if the big-endian value exceeds the limit it is
	 * reversed and checked again. Example: a little-endian 256 (00 01 00 00 00 00 00 00) reads as
	 * 2^48, over the limit, and reversing gives 256.
	 */
	private InputStream inflateStream(InputStream input)
			throws IOException, ParseException {
		byte[] buf = this.readBytes(input, 8);
		long size = bytesToLong(buf);
		if (size > PROTO_SIZE_MAX) {
			size = Long.reverseBytes(size);
		}
		if (size > PROTO_SIZE_MAX) {
			throw new ParseException("Uncompressed message size exceeds limit: " + size +
					" > " + PROTO_SIZE_MAX);
		}
		return new InflaterInputStream(input);
	}

	/**
	 * readNBytes blocks until size bytes arrive or the stream ends, so a short count means the
	 * stream ended early.
	 */
	private byte[] readBytes(InputStream input, int size)
			throws IOException, InsufficientBufferException {
		byte[] buf = new byte[size];
		int read = input.readNBytes(buf, 0, size);
		if (read < size) {
			throw new InsufficientBufferException(size, read);
		}
		return buf;
	}

	/**
	 * Reads through the buffered readers in the layout described on MESSAGE_HEADER_SIZE; the first
	 * byte is the header length itself.
	 */
	private Header parseMessageHeader()
			throws IOException, ParseException {
		byte size = this.readByte();
		if (size != MESSAGE_HEADER_SIZE) {
			throw new UnsupportedMessageFormatException(
					"Unsupported message header size " +
					"- expected " + MESSAGE_HEADER_SIZE +
					" bytes, received " + size + " bytes");
		}
		Header header = new Header();
		this.skipBytes(1); // info1
		header.setInfo2(this.readByte());
		this.skipBytes(2); // info3 & info4
		byte status = this.readByte();
		if (status != 0) {
			throw new UnsupportedMessageFormatException(
					"Unsupported status code " +
					"- expected: 0, actual: " + status);
		}
		header.setGeneration(this.readInt());
		header.setTimeToLive(this.readInt());
		this.skipBytes(4);
		header.setNumberOfFields(this.readShort());
		header.setNumberOfOps(this.readShort());
		return header;
	}

	/**
	 * Any ContentHandlerException from a handler call is wrapped in ParseException. For a delete
	 * no bins are read, and parse skips whatever ops remain in the payload.
	 */
	private void parseMessageBody(Header header, Key key, long payloadSize)
			throws IOException, ParseException {
		try {
			if (header.isDelete()) {
				this.handler.recordDelete(metadata(payloadSize, header, key, header.isDurableDelete() ?
						AerospikeOperation.DURABLE_DELETE : AerospikeOperation.DELETE));
			}
			else {
				int noBins = header.getNumberOfOps();
				this.handler.recordStart(metadata(payloadSize, header, key, AerospikeOperation.WRITE));
				this.parseBins(noBins);
				this.handler.recordEnd();
			}
		}
		catch (ContentHandlerException e) {
			throw new ParseException(e);
		}
	}

	/**
	 * Every record is reported with RecordExistsAction.UPDATE and GenerationPolicy.NONE; the op
	 * count, generation, TTL and last-update time come from the header.
	 */
	private static XdrRecordMetadata metadata(long payloadSize, Header header, Key key, AerospikeOperation op) {
		return new XdrRecordMetadata(payloadSize, key, op, header.getNumberOfOps(), header.getGeneration(),
				header.getTimeToLive(), (long) header.getLastUpdateTime(), RecordExistsAction.UPDATE,
				GenerationPolicy.NONE);
	}

	/**
	 * Each field is a four-byte size that counts the type byte, then the type byte, then the data;
	 * for example, a namespace field of size 5 holds a four-byte name. A repeated field type
	 * overwrites the earlier value, and a type never seen leaves that Key part null.
	 */
	private Key parseFields(short numFields)
			throws IOException, ParseException {
		String namespace = null;
		String set = null;
		byte[] digest = null;
		Value value = null;
		for (int i = 0; i < numFields; i++) {
			int size = this.readInt();
			FieldType type = FieldType.fromByte(this.readByte());
			// Removes the type byte from the size; a declared size of 0 becomes -1, which
			// checkSize rejects.
			size--;
			checkSize(size);
			switch (type) {
			case NAMESPACE:
				namespace = this.readString(size);
				break;
			case SET:
				set = this.readString(size);
				break;
			case KEY: {
				// User key data starts with its own particle type byte, which is also counted in
				// size.
				byte keyType = this.readByte();
				size--;
				checkSize(size);
				value = this.parseUserKey(keyType, size);
				break;
			}
			case DIGEST_RIPE:
				digest = this.copyBytes(size);
				break;
			default:
				logger.debug("Skipping field of type {}, size {}", type.getType(), size);
				this.skipBytes(size);
				break;
			}
		}
		Key key = new Key(namespace, set, digest, value);
		logger.debug("Parsed message fields: key={}", key);
		return key;
	}

	/**
	 * INTEGER and DOUBLE always read eight bytes, while STRING and BLOB use size. An unknown type
	 * byte maps to NULL and is rejected like any other unlisted type.
	 */
	private Value parseUserKey(byte type, int size)
			throws IOException, ParseException {
		Value userKey;
		switch (Objects.requireNonNullElse(ParticleType.fromByte(type), ParticleType.NULL)) {
		case INTEGER:
			userKey = Value.Companion.from(this.readLong());
			break;
		case STRING:
			userKey = Value.Companion.from(this.readString(size));
			break;
		case DOUBLE:
			userKey = Value.Companion.from(this.readDouble());
			break;
		case BLOB:
			userKey = Value.Companion.from(this.copyBytes(size));
			break;
		default:
			throw new ParseException(String.format("Unsupported particle type for user key: %d", type));
		}
		return userKey;
	}

	private void parseBins(int numBins)
			throws IOException, ParseException, ContentHandlerException {
		for (int i = 0; i < numBins; i++) {
			this.parseBin();
		}
	}

	/**
	 * Each op is a four-byte size, counting everything after the size field, followed by an op
	 * byte. Only op 2 is decoded as a bin; other ops are skipped whole.
	 */
	private void parseBin()
			throws IOException, ParseException, ContentHandlerException {
		int size = this.readInt();
		byte op = this.readByte();
		// Runs before the op check, so a bad size is rejected for every op.
		checkSize(size - 1);
		if (op != 2) {
			// skip the rest of any other op
			this.skipBytes(size - 1);
			return;
		}
		ParticleType type = Objects.requireNonNullElse(ParticleType.fromByte(this.readByte()), ParticleType.NULL);
		this.readByte(); // version, ignored
		byte nameSize = this.readByte();
		// A negative length byte is rejected here before any name bytes are read.
		checkSize(nameSize);
		String name = this.readString(nameSize);
		// The size covers the op, particle type, version and name-length bytes plus the name.
		// Example: an integer bin named "ab" has size 14, giving 14 - 4 - 2 = 8 data bytes.
		int dataSize = size - 4 - nameSize;
		checkSize(dataSize);
		switch (type) {
		case INTEGER: {
			if (dataSize != 8) {
				throw new UnsupportedMessageFormatException(String.format(
						"Expected 8 bytes of data for integer bin, got %d", dataSize));
			}
			long intValue = this.readLong();
			this.handler.integerBin(name, intValue);
			logger.debug("Parsed integer bin '{}' with value {}", name, intValue);
			break;
		}
		case STRING: {
			String stringValue = this.readString(dataSize);
			this.handler.stringBin(name, stringValue);
			logger.debug("Parsed string bin '{}' with value {}", name, stringValue);
			break;
		}
		case DOUBLE: {
			if (dataSize != 8) {
				throw new UnsupportedMessageFormatException(String.format(
						"Expected 8 bytes of data for double bin, got %d", dataSize));
			}
			double doubleValue = this.readDouble();
			this.handler.doubleBin(name, doubleValue);
			logger.debug("Parsed double bin '{}' with value {}", name, doubleValue);
			break;
		}
		// Every blob flavour goes to blobBin with its particle type, so the handler can tell them
		// apart; the buffer is a fresh heap copy at position 0.
		case BLOB:
		case JAVA_BLOB:
		case CSHARP_BLOB:
		case PYTHON_BLOB:
		case RUBY_BLOB:
		case PHP_BLOB:
		case ERLANG_BLOB: {
			ByteBuffer bytesValue = this.readBytesToBuffer(dataSize);
			this.handler.blobBin(name, type, bytesValue);
			logger.debug("Parsed blob bin '{}' with value {}", name, bytesValue);
			break;
		}
		// Decoded by a msgpack unpacker over a slice of exactly dataSize bytes, starting at the
		// current position. Afterwards, the unread tail of the slice's last buffer becomes the
		// current buffer, and the bytes before the slice plus those the unpacker consumed are
		// counted.
		case LIST: {
			SliceBufferInput listSlice = this.sliceBuffer(dataSize);
			MessageUnpacker listUnpacker = this.newUnpacker(listSlice);
			MessagePackConverter listConverter = new MessagePackConverter(listUnpacker, this.handler);
			listConverter.parseListBin(name);
			this.resetBuffer(listSlice.remainingBuffer(), listUnpacker.getTotalReadBytes());
			logger.debug("Parsed list bin '{}'", name);
			break;
		}
		// Same slicing and resume as the list case, using parseMapBin.
		case MAP: {
			SliceBufferInput slice = this.sliceBuffer(dataSize);
			MessageUnpacker unpacker = this.newUnpacker(slice);
			MessagePackConverter mapConverter = new MessagePackConverter(unpacker, this.handler);
			mapConverter.parseMapBin(name);
			this.resetBuffer(slice.remainingBuffer(), unpacker.getTotalReadBytes());
			logger.debug("Parsed map bin '{}'", name);
			break;
		}
		// GeoJSON data begins with a one-byte flags value and a two-byte cell count, kept only for
		// logging; the remaining dataSize - 3 bytes are the text.
		case GEOJSON: {
			byte _flags = this.readByte();
			short _ncells = this.readShort();
			dataSize -= 3;
			checkSize(dataSize);
			String geoJsonValue = this.readString(dataSize);
			this.handler.geoJsonBin(name, geoJsonValue);
			logger.debug("Parsed GeoJson bin '{}': '{}' (flags={}, ncells={})", name, geoJsonValue, _flags, _ncells);
			break;
		}
		// Types without a case are skipped by their data size, so the following bins stay aligned.
		default:
			this.skipBytes(dataSize);
			// skip over this bin
			logger.warn("Skipped bin '{}' of type {} and size {}", name, type, dataSize);
		}
	}

	private MessageUnpacker newUnpacker(MessageBufferInput input) {
		MessageUnpacker unpacker = MessagePack.newDefaultUnpacker(input);
		return unpacker;
	}

	/**
	 * The slice draws further buffers from the same inputBuffers, so nothing else may read from it
	 * until resetBuffer takes over the slice's remaining buffer.
	 */
	private SliceBufferInput sliceBuffer(int dataSize) {
		SliceBufferInput slice = new SliceBufferInput(this.inputBuffers, this.buffer,
		                                              this.position, dataSize);
		return slice;
	}

	/**
	 * position is added before the reset because the bytes read from the old buffer before the
	 * slice are counted nowhere else; the new buffer then starts uncounted at 0.
	 */
	private void resetBuffer(MessageBuffer buffer, long bytesRead) {
		this.totalReadBytes += this.position;
		this.totalReadBytes += bytesRead;
		this.buffer = buffer;
		this.position = 0;
	}

	/**
	 * Bytes consumed since initBuffers: the sizes of buffers already left plus the read position
	 * in the current one.
	 */
	public long getTotalReadBytes() {
		return this.totalReadBytes + this.position;
	}

	/**
	 * The whole size of the buffer being left is counted before switching, so callers move on only
	 * after reading or skipping all of it. InsufficientBufferException is thrown when the input
	 * has no more buffers.
	 */
	private MessageBuffer getNextBuffer()
			throws IOException, InsufficientBufferException {
		MessageBuffer next = this.inputBuffers.next();
		if (next == null) {
			throw new InsufficientBufferException();
		}
		assert this.buffer != null;
		this.totalReadBytes += this.buffer.size();
		return next;
	}

	private void nextBuffer()
			throws IOException, InsufficientBufferException {
		this.buffer = this.getNextBuffer();
		this.position = 0;
	}

	/**
	 * Returns a buffer holding readLength contiguous bytes at nextReadPosition; readLength must
	 * not exceed 8. Example: readInt with one byte left copies it to index 0, moves on, copies
	 * three bytes to indexes 1 to 3, sets position to 3 and reads from index 0.
	 */
	private MessageBuffer prepareNumberBuffer(int readLength)
			throws IOException, InsufficientBufferException {
		int remaining = this.buffer.size() - this.position;
		if (remaining >= readLength) {
			this.nextReadPosition = this.position;
			this.position += readLength;
			return this.buffer;
		}
		int off = 0;
		if (remaining > 0) {
			// copy the bytes left at the end of the current buffer
			this.numberBuffer.putMessageBuffer(0, this.buffer, this.position, remaining);
			readLength -= remaining;
			off += remaining;
		}
		// Loops because the next buffer may hold fewer bytes than are still needed, even none.
		while (true) {
			this.nextBuffer();
			int nextSize = this.buffer.size();
			if (nextSize >= readLength) {
				this.numberBuffer.putMessageBuffer(off, this.buffer, 0, readLength);
				this.position = readLength;
				this.nextReadPosition = 0;
				return this.numberBuffer;
			}
			else {
				this.numberBuffer.putMessageBuffer(off, this.buffer, 0, nextSize);
				readLength -= nextSize;
				off += nextSize;
			}

		}
	}

	/**
	 * An empty next buffer makes the method call itself again. The recursion ends at the first
	 * non-empty buffer, or when getNextBuffer throws at end of input.
	 */
	private byte readByte()
			throws IOException, InsufficientBufferException {
		if (this.buffer.size() > this.position) {
			byte b = this.buffer.getByte(this.position);
			this.position++;
			return b;
		}
		this.nextBuffer();
		if (this.buffer.size() > 0) {
			byte b = this.buffer.getByte(0);
			this.position = 1;
			return b;
		}
		else {
			// empty buffer, try again
			return this.readByte();
		} 
	}

	private short readShort()
			throws IOException, InsufficientBufferException {
		MessageBuffer numberBuffer = this.prepareNumberBuffer(2);
		return numberBuffer.getShort(this.nextReadPosition);
	}

	private int readInt()
			throws IOException, InsufficientBufferException {
		MessageBuffer numberBuffer = this.prepareNumberBuffer(4);
		return numberBuffer.getInt(this.nextReadPosition);
	}

	private long readLong()
			throws IOException, InsufficientBufferException {
		MessageBuffer numberBuffer = this.prepareNumberBuffer(8);
		return numberBuffer.getLong(this.nextReadPosition);
	}

	private double readDouble()
			throws IOException, InsufficientBufferException {
		MessageBuffer numberBuffer = this.prepareNumberBuffer(8);
		return numberBuffer.getDouble(this.nextReadPosition);
	}

	/**
	 * The bytes are copied into one buffer first, so a string split across buffers decodes as a
	 * whole.
	 */
	private String readString(int numBytes)
			throws IOException, InsufficientBufferException {
		ByteBuffer bytes = this.readBytesToBuffer(numBytes);
		return this.decoder.decodeBytes(bytes);
	}

	/**
	 * Advances across as many buffers as needed; a count of 0 returns without touching the input.
	 */
	private void skipBytes(long numBytes)
			throws IOException, InsufficientBufferException {
		while (true) {
			int bufferRemaining = this.buffer.size() - this.position;
			if (bufferRemaining >= numBytes) {
				this.position += numBytes;
				return;
			}
			else {
				this.position += bufferRemaining;
				numBytes -= bufferRemaining;
			}
			this.nextBuffer();
		}
	}

	/**
	 * Fills a new heap buffer of exactly numBytes from the current and following buffers; the
	 * rewind hands it back at position 0 with its limit at numBytes.
	 */
	private ByteBuffer readBytesToBuffer(int numBytes)
			throws IOException, InsufficientBufferException {
		ByteBuffer bytes = ByteBuffer.allocate(numBytes);
		while (true) {
			int dstRemaining = bytes.remaining();
			int bufferRemaining = this.buffer.size() - this.position;
			if (bufferRemaining >= dstRemaining) {
				this.buffer.getBytes(this.position, dstRemaining, bytes);
				this.position += dstRemaining;
				bytes.rewind();
				return bytes;
			}
			else {
				this.buffer.getBytes(this.position, bufferRemaining, bytes);
				this.position += bufferRemaining;
			}
			this.nextBuffer();
		}
	}

	/**
	 * ByteBuffer.allocate yields a heap buffer whose array is exactly numBytes long, so the whole
	 * array is the data.
	 */
	private byte[] copyBytes(int numBytes)
			throws IOException, InsufficientBufferException {
		ByteBuffer buffer = this.readBytesToBuffer(numBytes);
		if (!buffer.hasArray()) {
			throw new RuntimeException("Buffer returned by readBytesToBuffer() is expected "
					+ "to be backed by an array - this is bug!");
		}
		return buffer.array();
	}

	/**
	 * Negative sizes arise when a declared size is smaller than the bytes it must cover, such as a
	 * type or name length.
	 */
	private static void checkSize(int size) throws UnsupportedMessageFormatException {
		if (size < 0 || size > PROTO_SIZE_MAX) {
			throw new UnsupportedMessageFormatException("Invalid field or bin size: " + size);
		}
	}

	private long bytesToLong(byte[] bytes) {
		return this.bytesToLong(bytes, 0, bytes.length);
	}

	/**
	 * Big-endian: each byte shifts the result left by eight. Example: bytes 01 02 give 0x0102 =
	 * 258; more than eight bytes would shift the first ones out.
	 */
	private long bytesToLong(byte[] bytes, int offset, int len) {
		long result = 0L;
		for (int i = offset; i < offset + len; i++) {
			result <<= 8;
			result |= (bytes[i] & 0xFF);
		}
		return result;
	}

}
