/*
 * Creates a fixed number of Kafka producers up front and hands one out at random on each call,
 * spreading sends without creating a client per message. Each producer gets its own copy of the
 * config with a numbered client id, so Kafka sees them as distinct clients. The pool is never
 * resized, and producers are shared across callers.
 */
package com.aerospike.connect.kafka;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PooledProducerFactory<K, V> implements ProducerFactory<K, V> {

    private static final Logger logger = LogManager.getLogger();

    private final int poolSize;
    private final Map<String, Object> config;
    private final Serializer<K> keySerializer;
    private final Serializer<V> valueSerializer;
    private final ArrayList<Producer<K, V>> producers;
    private final Random rnd = new Random();

    public PooledProducerFactory(int poolSize,
            Map<String, Object> config,
            Serializer<K> keySerializer,
            Serializer<V> valueSerializer) {

        this.poolSize = poolSize;
        this.config = config;
        this.keySerializer = keySerializer;
        this.valueSerializer = valueSerializer;

        logger.info("Creating Producer Pool - size: {}, config: {}", poolSize, config);

        producers = new ArrayList<>(poolSize);

        // With a pool size of zero the list stays empty and createProducer throws, since
        // Random.nextInt rejects a bound of zero; a negative size fails earlier, in the ArrayList
        // constructor.
        for (int i = 0; i < poolSize; i++) {
            producers.add(createKafkaProducer(i));
        }
    }

    @Override
    public Producer<K, V> createProducer() {
        // The choice is uniform; a KafkaProducer may be used from several threads, so one instance
        // can serve concurrent requests.
        return producers.get(rnd.nextInt(poolSize));
    }

    private Producer<K, V> createKafkaProducer(int num) {
        // Copying leaves the shared config untouched, so one producer's client id edit does not
        // carry over to the next.
        Map<String, Object> copy = new HashMap<>(config);

        // computeIfPresent only rewrites an existing client.id, e.g. "connector" becomes
        // "connector-0" for the first producer and "connector-1" for the second.
        copy.computeIfPresent(org.apache.kafka.clients.producer.ProducerConfig.CLIENT_ID_CONFIG,
                (k,id) -> String.format("%s-%d", id, num));

        return new KafkaProducer<>(copy, keySerializer, valueSerializer);
    }
}
