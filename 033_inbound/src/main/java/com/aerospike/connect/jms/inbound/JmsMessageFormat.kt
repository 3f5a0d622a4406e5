/*
 * A runtime-retained annotation tags config and parser classes with a format name. Companion
 * lookups use Reflections to scan types under com.aerospike and map a name to the matching class.
 * Given a config object, its own annotation name leads to the parser registered under that same
 * name, which pairs each format's config with its parser.
 */
package com.aerospike.connect.jms.inbound

import com.aerospike.connect.jms.inbound.config.MessageFormatConfig
import com.aerospike.connect.jms.inbound.parser.JmsMessageParser
import org.reflections.Reflections

@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class JmsMessageFormat(val name: String) {

    companion object {

        /**
         * The scan runs once, when the companion is first initialized, and covers only the
         * com.aerospike prefix.
         */
        private val reflections = Reflections("com.aerospike")

        fun findConfigClass(name: String): Class<MessageFormatConfig> {
            return findClass(name, MessageFormatConfig::class.java)
                    as Class<MessageFormatConfig>
        }

        fun findMessageParser(name: String): Class<JmsMessageParser> {
            return findClass(name, JmsMessageParser::class.java) as Class<JmsMessageParser>
        }

        fun findMessageParser(format: MessageFormatConfig): Class<JmsMessageParser> {
            // Reads the annotation from the config's runtime class; if it is missing, an exception
            // is thrown.
            return format::class.java.getAnnotation(JmsMessageFormat::class.java)?.name
                ?.let { name -> findMessageParser(name) } ?: throw Exception("annotation JmsMessageFormat missing")
        }

        private fun findClass(name: String, implementingInterface: Class<*>): Class<*> {
            // A class matches only if its annotation name is equal and it declares the interface
            // directly. Class.interfaces omits interfaces inherited through a superclass. The
            // first match found is returned; if nothing matches, an exception naming the format is
            // thrown.
            reflections.getTypesAnnotatedWith(JmsMessageFormat::class.java)
                .forEach { clazz ->
                    clazz.getAnnotation(JmsMessageFormat::class.java)
                        .let { annotation ->
                            if (annotation.name == name &&
                                implementingInterface in clazz.interfaces
                            ) {
                                return clazz
                            }
                        }
                }
            throw Exception("unknown format $name")
        }
    }
}
