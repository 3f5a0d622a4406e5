/*
 * Wires one JMS destination's parsing settings into Guice, so that injection asks for the concrete
 * parsing-config class and gets this destination's instance, and JmsMessageParser resolves to
 * whichever parser class JmsMessageFormat picks for those settings.
 */
package com.aerospike.connect.jms.inbound.parser.inject

import com.aerospike.connect.jms.inbound.JmsMessageFormat
import com.aerospike.connect.jms.inbound.config.JmsDestinationConfig
import com.aerospike.connect.jms.inbound.config.MessageFormatConfig
import com.aerospike.connect.jms.inbound.parser.JmsMessageParser
import com.google.inject.AbstractModule

internal class JmsInboundParserGuiceModule(private val config: JmsDestinationConfig) : AbstractModule() {
    override fun configure() {
        // The key is the runtime subclass of config.parsing, not MessageFormatConfig itself, so
        // only injection points asking for that exact subclass receive this instance; the cast
        // only satisfies bind's generic type.
        @Suppress("UNCHECKED_CAST")
        bind(config.parsing::class.java as Class<MessageFormatConfig>).toProvider { -> config.parsing }
        // Parser choice depends solely on the parsing config, and the same object is bound above,
        // so the chosen parser can have those settings injected.
        val parser = JmsMessageFormat.findMessageParser(config.parsing)
        bind(JmsMessageParser::class.java).to(parser)
    }
}
