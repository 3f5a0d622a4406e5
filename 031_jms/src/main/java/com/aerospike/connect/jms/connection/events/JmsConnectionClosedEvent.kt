/*
 * Data-class event holding one JMS Connection; equality compares that connection.
 */
package com.aerospike.connect.jms.connection.events

import javax.jms.Connection

data class JmsConnectionClosedEvent(
  val connection: Connection
)
