// Stand-in for a Confluent schema registry (io.confluent:kafka-schema-registry-client is not served, and no
// registry server runs here): an in-process registry per schema.registry.url that gives each subject's schema
// an id; one schema has one id in a registry, whichever subjects it is registered under.
package io.confluent.kafka.schemaregistry.testutil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.apache.avro.Schema;
import org.apache.kafka.common.errors.SerializationException;

public final class MockSchemaRegistry {
    private static final Map<String, MockSchemaRegistry> REGISTRIES = new ConcurrentHashMap<>();

    private final Map<Schema, Integer> ids = new HashMap<>();
    private final Map<String, Map<Schema, Integer>> subjects = new HashMap<>();

    public static MockSchemaRegistry forUrl(String url) {
        return REGISTRIES.computeIfAbsent(url, u -> new MockSchemaRegistry());
    }

    /** Registers the schema under the subject and returns its id. */
    public synchronized int register(String subject, Schema schema) {
        int id = ids.computeIfAbsent(schema, s -> ids.size() + 1);
        subjects.computeIfAbsent(subject, s -> new HashMap<>()).put(schema, id);
        return id;
    }

    /** The id of a schema registered under the subject. */
    public synchronized int getId(String subject, Schema schema) {
        Integer id = subjects.getOrDefault(subject, Map.of()).get(schema);
        if (id == null) {
            throw new SerializationException("schema not registered under subject " + subject);
        }
        return id;
    }
}
