/*
 * On start, builds a Jackson-backed JSON layout with millisecond, offset-stamped timestamps and
 * one event per line, then installs it.
 */
package com.aerospike.connect.logging

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.contrib.jackson.JacksonJsonFormatter
import ch.qos.logback.contrib.json.classic.JsonLayout
import ch.qos.logback.core.encoder.LayoutWrappingEncoder

class JsonLayoutEncoder : LayoutWrappingEncoder<ILoggingEvent>() {
    override fun start() {
        val jsonLayout = JsonLayout()
        val jacksonJsonFormatter = JacksonJsonFormatter()
        jsonLayout.jsonFormatter = jacksonJsonFormatter
        jsonLayout.timestampFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
        jsonLayout.setAppendLineSeparator(true)
        jsonLayout.context = context
        jsonLayout.start()
        // The layout is set before super.start() so that the wrapping encoder starts with it.
        layout = jsonLayout
        super.start()
    }
}
