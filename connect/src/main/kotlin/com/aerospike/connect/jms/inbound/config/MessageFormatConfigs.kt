/*
 * Each class ties a format name to JMS parsing through its annotation. Validation is empty because
 * these classes have no fields to check.
 */
package com.aerospike.connect.jms.inbound.config

import com.aerospike.connect.jms.inbound.JmsMessageFormat

// The formats whose parsers take no settings: `parsing: { format: <name> }` selects them.

@JmsMessageFormat(name = "json")
class JsonFormatConfig : MessageFormatConfig {
    override fun validate() {}
}

@JmsMessageFormat(name = "msgpack")
class MessagePackFormatConfig : MessageFormatConfig {
    override fun validate() {}
}

@JmsMessageFormat(name = "map")
class MapFormatConfig : MessageFormatConfig {
    override fun validate() {}
}

@JmsMessageFormat(name = "java-serialized")
class JavaSerializedFormatConfig : MessageFormatConfig {
    override fun validate() {}
}
