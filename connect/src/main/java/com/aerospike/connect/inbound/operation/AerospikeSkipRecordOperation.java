package com.aerospike.connect.inbound.operation;

import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * Nothing is written for the message: it is skipped.
 */
@EqualsAndHashCode
@ToString
public class AerospikeSkipRecordOperation implements AerospikeRecordOperation {
}
