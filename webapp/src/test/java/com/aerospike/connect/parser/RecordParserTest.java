/*
 * Checks that RecordParser refuses damaged input. It reads a recorded sample message (the path is
 * relative to the working directory the tests run in), alters a copy, and expects a specific
 * exception from each parse.
 */
package com.aerospike.connect.parser;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.aerospike.connect.handler.RecordObjectHandler;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RecordParserTest {
	@Test
	void refusesBadMessages() throws Exception {
		byte[] message = Files.readAllBytes(Path.of("test/simple-record.bin"));

		// another wire protocol version, and a message cut short
		byte[] otherVersion = message.clone();
		otherVersion[0] = 2;
		assertThrows(UnsupportedMessageFormatException.class, () -> parse(otherVersion));
		assertThrows(InsufficientBufferException.class, () -> parse(Arrays.copyOf(message, message.length - 10)));
	}

	/**
	 * A fresh parser and handler for each call keep the two failing parses from sharing stream or
	 * handler state.
	 */
	private static void parse(byte[] bytes) throws ParseException {
		new RecordParser(new ByteArrayInputStream(bytes), new RecordObjectHandler()).parse();
	}
}
