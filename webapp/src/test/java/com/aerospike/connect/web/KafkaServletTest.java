/*
 * Starts the whole application against an embedded Kafka broker and drives it through
 * PostMessage's command line. It checks, in order, the printed outcome for two valid files and one
 * malformed file, a timer in the aerospike meter registry, and the records read back from the
 * users topic. All posts finish before the consumer reads, so every published record is already on
 * the topic.
 */
package com.aerospike.connect.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aerospike.connect.app.Application;
import com.aerospike.connect.http.PostMessage;

import io.micrometer.core.instrument.MeterRegistry;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.SpringBootTest.WebEnvironment;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;

/**
 * The webapp's job from its start: PostMessage posts change notification messages to /publish/<topic> of the
 * application in its embedded servlet container; each is answered and the records land on the Kafka topic as JSON.
 */
@SpringBootTest(classes = Application.class, webEnvironment = WebEnvironment.RANDOM_PORT,
		properties = {"connector.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}", "server.address=127.0.0.1"})
@EmbeddedKafka(partitions = 1, topics = "users")
class KafkaServletTest {
	@LocalServerPort
	private int port;

	@Autowired
	private EmbeddedKafkaBroker broker;

	// The qualifier selects the registry bean qualified as aerospike, which is the one whose
	// timers are checked below.
	@Autowired
	@Qualifier("aerospike")
	private MeterRegistry registry;

	@Test
	void postedMessagesArePublishedToThePathTopic() throws Exception {
		String url = "http://127.0.0.1:" + port + "/publish/users";
		for (String file : new String[] {"test/simple-record.bin", "test/delete-record.bin"}) {
			String printed = post(url, file);
			assertTrue(printed.contains("OK - Sent file \"" + file + "\" to " + url + " successfully."), printed);
		}
		// Posted after the valid files, and it must publish nothing, because exactly two records
		// are expected later.
		String printed = post(url, "test/malformed.bin");
		assertTrue(printed.contains("Error - Message format in \"test/malformed.bin\" not supported"), printed);
		// The ticker reports the registry the message timers reach.
		assertNotNull(registry.find("as.kafka.msg").tag("status", "SUCCESS").tag("topic", "users").timer());

		// Group check with auto-commit off; the reset goes to earliest because this consumer joins
		// after the records were produced, and from the latest offset it would see none.
		Map<String, Object> props = KafkaTestUtils.consumerProps("check", "false", broker);
		props.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
		List<ConsumerRecord<String, String>> records = new ArrayList<>();
		try (Consumer<String, String> consumer =
				new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
			broker.consumeFromAnEmbeddedTopic(consumer, "users");
			KafkaTestUtils.getRecords(consumer).forEach(records::add);
		}
		// One record per valid file; with a single partition they keep posting order, so index 0
		// is the write and index 1 the delete.
		assertEquals(2, records.size());
		String write = records.get(0).value();
		assertTrue(write.startsWith("{\"msg\":\"write\",\"key\":[\"test\",\"users\","), write);
		assertTrue(write.contains("\"gen\":1,"), write);
		assertTrue(write.endsWith("\"bins\":[{\"name\":\"name\",\"type\":\"str\",\"value\":\"Ann\"},"
				+ "{\"name\":\"age\",\"type\":\"int\",\"value\":42},"
				+ "{\"name\":\"tags\",\"type\":\"list\",\"value\":[\"a\",\"b\"]}]}"), write);
		// The record key is a JSON array ending with the user key of the sample write.
		assertTrue(records.get(0).key().endsWith(",\"user1\"]"), records.get(0).key());
		assertTrue(records.get(1).value().startsWith("{\"msg\":\"delete\",\"key\":[\"test\",\"users\","),
				records.get(1).value());
	}

	/** Runs PostMessage as from its command line and returns what was printed meanwhile (logs too). */
	private static String post(String url, String file) {
		// The original streams are kept so they can be put back after PostMessage has run.
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		// Standard error goes into the same buffer, so error lines and logs written there are
		// returned too.
		System.setErr(System.out);
		try {
			PostMessage.main(new String[] {"-f", file, "-u", url});
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString(StandardCharsets.UTF_8);
	}
}
