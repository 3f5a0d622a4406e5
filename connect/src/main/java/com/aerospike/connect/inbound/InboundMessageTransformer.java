package com.aerospike.connect.inbound;

import com.aerospike.connect.inbound.operation.AerospikeRecordOperation;

/**
 * Turns a message of a source (a JMS message, a Kafka or Pulsar record, an {@code InboundMessage}) into the
 * Aerospike operation it maps to. Configured by {@code message-transformer.class}.
 *
 * @param <T> the type of message the transformer takes.
 */
public interface InboundMessageTransformer<T> {
    AerospikeRecordOperation transform(T input);
}
