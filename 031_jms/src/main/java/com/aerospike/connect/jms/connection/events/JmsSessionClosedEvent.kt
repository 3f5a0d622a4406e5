/*
 * Data-class event holding one JMS Session; equality compares that session.
 */
package com.aerospike.connect.jms.connection.events

import javax.jms.Session

data class JmsSessionClosedEvent(
  val session: Session
)
