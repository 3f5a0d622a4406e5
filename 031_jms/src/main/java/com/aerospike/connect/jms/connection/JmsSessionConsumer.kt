/*
 * Pairs a consumer with its session; MessageConsumer calls, including close, delegate to consumer
 * only.
 */
package com.aerospike.connect.jms.connection

import javax.jms.MessageConsumer
import javax.jms.Session

data class JmsSessionConsumer(
    val consumer: MessageConsumer,
    val session: Session
) : MessageConsumer by consumer, AutoCloseable
