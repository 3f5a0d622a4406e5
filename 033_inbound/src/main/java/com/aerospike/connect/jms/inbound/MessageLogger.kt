/*
 * Turns a JMS message into text and logs it together with an exception at a chosen Logback level.
 * `log` builds the line inside a lambda, so the conversion runs only if the logger evaluates it. A
 * conversion failure becomes the logged text instead of being thrown. `toString` chooses a format
 * by message type: Base64 for bytes, JSON for map and object messages, and the body for text
 * messages.
 */
package com.aerospike.connect.jms.inbound

import ch.qos.logback.classic.Level

import com.aerospike.connect.logging.KotlinLogging
import com.fasterxml.jackson.databind.ObjectMapper

import java.util.Base64

import javax.jms.BytesMessage
import javax.jms.MapMessage
import javax.jms.Message
import javax.jms.ObjectMessage
import javax.jms.TextMessage

/**
 * Converts messages so they can be serialized and logged.
 */
class MessageLogger(
    private val objectMapper: ObjectMapper,
    private val defaultLevel: Level = Level.ERROR,
){
    private val base64Encoder = Base64.getEncoder()

    fun log(message: Message, exception: Exception, level: Level = defaultLevel) {

        // `OFF` returns early. Other levels not listed in the `when` below, such as `ALL`, also
        // log nothing.
        if (level == Level.OFF) {
            return
        }

        val logMessage = {
            try {
                "$exception\n${toString(message)}"
            } catch (e: Exception) {
                "failed to convert message to log line: $e"
            }
        }

        when (level) {
            Level.TRACE -> log.trace(message = logMessage)
            Level.DEBUG -> log.debug(message = logMessage)
            Level.INFO -> log.info(message = logMessage)
            Level.WARN -> log.warn(message = logMessage)
            Level.ERROR -> log.error(message = logMessage)
        }
    }

    internal fun toString(message: Message): String {
        return when (message) {
            is BytesMessage -> {
                // `reset` rewinds the body so all of it is read, and reading leaves the position
                // at the end. For example, a 3-byte body becomes a 4-character Base64 string.
                message.reset()
                // `bodyLength` is a `Long` and is narrowed to `Int` to size the array.
                val bytes = ByteArray(message.bodyLength.toInt())
                message.readBytes(bytes)
                base64Encoder.encodeToString(bytes)
            }

            is MapMessage -> {
                // Each map name is cast to `String` and paired with its value, then the result is
                // serialized as one JSON object.
                val map = message.mapNames.asSequence().map { it as String }.associateWith {
                    message.getObject(
                        it
                    )
                }
                objectMapper.writeValueAsString(map)
            }

            is ObjectMessage -> {
                val obj = message.getObject()
                objectMapper.writeValueAsString(obj)
            }

            is TextMessage -> message.text
            else -> message.toString()
        }
    }
    
    companion object {
        /**
         * Shared logger name for all instances.
         */
        const val logName = "message-parser"

        private val log = KotlinLogging.logger(logName)
    }
}
