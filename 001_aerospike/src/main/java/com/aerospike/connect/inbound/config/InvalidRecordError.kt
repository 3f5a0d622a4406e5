package com.aerospike.connect.inbound.config

import com.fasterxml.jackson.databind.annotation.JsonDeserialize

/**
 * Instruction for handling invalid records from source.
 */
@JsonDeserialize(using = InvalidRecordErrorDeserializer::class)
enum class InvalidRecordError {
    /**
     * Written "kill-task" in config; see InvalidRecordErrorDeserializer.
     */
    KILL_TASK,
    IGNORE;
}
