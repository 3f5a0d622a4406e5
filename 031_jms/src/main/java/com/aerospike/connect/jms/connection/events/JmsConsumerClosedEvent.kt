/*
 * Data-class event pairing a MessageConsumer with a JmsStore; equality uses both.
 */
package com.aerospike.connect.jms.connection.events

import com.aerospike.connect.jms.connection.JmsStore

import javax.jms.MessageConsumer

data class JmsConsumerClosedEvent(
  val consumer: MessageConsumer,
  val store: JmsStore
)
