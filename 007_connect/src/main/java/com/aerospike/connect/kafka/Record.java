/*
 * Bundles the routed topic and parsed key with a Kafka ProducerRecord built from the encoded
 * bytes. No partition is set, so Kafka's partitioner chooses one, based on the key bytes when they
 * are present.
 */
package com.aerospike.connect.kafka;

import com.aerospike.connect.data.Key;

import org.apache.kafka.clients.producer.ProducerRecord;

public class Record {

    private final String topic;
    private final Key key;
    private final ProducerRecord<byte[], byte[]> producerRecord;

    public Record(String topic, Key key, byte[] keyBytes, byte[] valueBytes) {
        this.topic = topic;
        this.key = key;
        this.producerRecord = new ProducerRecord<>(topic, keyBytes, valueBytes);
    }

    public String getTopic() {
        return topic;
    }

    public Key getKey() {
        return key;
    }

    public ProducerRecord<byte[], byte[]> getProducerRecord() {
        return producerRecord;
    }
}
