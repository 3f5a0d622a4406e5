/*
 * Lists the source kinds QUEUE and TOPIC that SourceInfo prints in lowercase.
 */
package com.aerospike.connect.inbound.config

enum class SourceType {
    QUEUE, TOPIC;
}
