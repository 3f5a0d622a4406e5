/*
 * Makes logback write each event as one JSON line through Jackson, with millisecond timestamps and
 * a zone offset.
 */
package com.aerospike.connect.logging

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.contrib.jackson.JacksonJsonFormatter
import ch.qos.logback.contrib.json.classic.JsonLayout
import ch.qos.logback.core.encoder.LayoutWrappingEncoder

class JsonLayoutEncoder : LayoutWrappingEncoder<ILoggingEvent>() {
    override fun start() {
        layout = JsonLayout().apply {
            jsonFormatter = JacksonJsonFormatter()
            timestampFormat = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX"
            setAppendLineSeparator(true)
            // The layout gets the encoder's context and is started before super.start(), so the
            // encoder starts over a layout that is already running.
            context = this@JsonLayoutEncoder.context
            start()
        }
        super.start()
    }
}
