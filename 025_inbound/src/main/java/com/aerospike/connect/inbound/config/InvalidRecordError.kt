/*
 * Choices for the on-error setting, parsed from text such as "kill-task".
 */
package com.aerospike.connect.inbound.config

enum class InvalidRecordError {
    KILL_TASK,
    IGNORE
}
