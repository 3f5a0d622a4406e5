/*
 * The two JMS destination kinds that a JmsStore can name.
 */
package com.aerospike.connect.jms.connection

enum class JmsStoreType {
    QUEUE,
    TOPIC
}
