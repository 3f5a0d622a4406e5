/*
 * Supplies a Kafka producer for each send; an implementation may return a shared instance rather
 * than a new one.
 */
package com.aerospike.connect.kafka;

import org.apache.kafka.clients.producer.Producer;

public interface ProducerFactory<K, V> {

    Producer<K, V> createProducer();

}
