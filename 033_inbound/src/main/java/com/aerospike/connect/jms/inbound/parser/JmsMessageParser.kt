/*
 * Fixes the generic parser contract to JMS Message input.
 */
package com.aerospike.connect.jms.inbound.parser

import javax.jms.Message

interface JmsMessageParser : MessageParser<Message>
