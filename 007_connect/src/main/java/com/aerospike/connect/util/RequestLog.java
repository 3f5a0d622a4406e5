/*
 * Writes per-request lifecycle log lines for receipt, processing, Kafka send, errors and
 * completion. Each public method first checks whether its marker's level is enabled, then hands a
 * printf-style pattern to trace or warn, which prefix the request's unique ID. Every marker has
 * REQUEST as its parent, so log configuration can enable or filter all stages together or each one
 * alone.
 */
package com.aerospike.connect.util;

import com.aerospike.connect.data.Key;
import com.aerospike.connect.web.ConnectorRequest;

import java.time.Duration;
import java.util.Formatter;

import javax.servlet.http.HttpServletRequest;

import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

public class RequestLog {

    private static final Logger logger = LogManager.getLogger();

    private static final Marker REQUEST = MarkerManager.getMarker("REQUEST");

    private static final Marker REQUEST_RECEIVED =
            MarkerManager.getMarker("REQUEST_RECEIVED").addParents(REQUEST);

    private static final Marker REQUEST_PROCESSED =
            MarkerManager.getMarker("REQUEST_PROCESSED").addParents(REQUEST);

    private static final Marker REQUEST_PROCESS_ERROR =
            MarkerManager.getMarker("REQUEST_PROCESS_ERROR").addParents(REQUEST);

    private static final Marker REQUEST_SEND =
            MarkerManager.getMarker("REQUEST_SEND").addParents(REQUEST);

    private static final Marker REQUEST_SEND_ERROR =
            MarkerManager.getMarker("REQUEST_SEND_ERROR").addParents(REQUEST);

    private static final Marker REQUEST_COMPLETED =
            MarkerManager.getMarker("REQUEST_COMPLETED").addParents(REQUEST);

    public static void requestReceived(ConnectorRequest request, HttpServletRequest servletRequest) {

        // Returning early skips reading request fields and formatting when the line would be
        // discarded.
        if ( ! logger.isTraceEnabled(REQUEST_RECEIVED) ) {
            return;
        }

        // The remote address is the client address as the servlet container reports it.
        trace(REQUEST_RECEIVED, request,
                    "request received: remote=%s", servletRequest.getRemoteAddr());
    }

    public static void requestProcessed(ConnectorRequest request) {

        if ( ! logger.isTraceEnabled(REQUEST_PROCESSED) ) {
            return;
        }

        Key key = request.getKey();
        // The digest bytes become one 0x-prefixed hex string, as traced in formatHex.
        String digest = formatHex(key.getDigest());
        trace(REQUEST_PROCESSED, request,
                "request processed: ns=%s, digest=%s, topic=%s",
                    key.getNamespace(), digest, request.getTopic());
    }

    public static void requestProcessingError(ConnectorRequest request, Exception error) {

        if ( ! logger.isWarnEnabled(REQUEST_PROCESS_ERROR) ) {
            return;
        }

        // The pattern takes no arguments; the exception goes to the logger as the throwable, so
        // its stack trace is logged.
        warn(REQUEST_PROCESS_ERROR, request, error,
                "processing error");
    }

    public static void messageSend(ConnectorRequest request, RecordMetadata meta) {

        if ( ! logger.isTraceEnabled(REQUEST_SEND) ) {
            return;
        }

        // Partition, offset and timestamp come from the producer's metadata for the written
        // record.
        trace(REQUEST_SEND, request,
                "record send: topic=%s, part=%d, off=%d, ts=%d",
                meta.topic(), meta.partition(), meta.offset(), meta.timestamp());
    }

    public static void messageSendingError(ConnectorRequest request, Exception error) {

        if ( ! logger.isWarnEnabled(REQUEST_SEND_ERROR) ) {
            return;
        }

        warn(REQUEST_SEND_ERROR, request, error,"send error");
    }

    public static void completed(ConnectorRequest request, long duration_ns) {

        if ( ! logger.isTraceEnabled(REQUEST_COMPLETED) ) {
            return;
        }

        // Converts nanoseconds to whole milliseconds, truncated: 2,500,000 ns logs ms=2.
        Duration duration = Duration.ofNanos(duration_ns);
        trace(REQUEST_COMPLETED, request,
                    "request completed: ms=%s", duration.toMillis());
    }

    private static void trace(Marker marker, ConnectorRequest request,
                                String pattern, Object ... args) {
        logger.trace(marker, formatMessage(request, pattern, args));
    }

    private static void warn(Marker marker, ConnectorRequest request,
                    Throwable error, String pattern, Object ... args) {
        logger.warn(marker, formatMessage(request, pattern, args), error);
    }

    private static String formatMessage(ConnectorRequest request,
                                        String pattern, Object ... args) {

        StringBuilder builder = new StringBuilder();
        // Produces lines such as "ID:<unique id> - request received: remote=<addr>".
        builder.append("ID:")
               .append(request.getUniqueID())
               .append(" - ");

        builder.append(String.format(pattern, args));
        return builder.toString();
    }

    private static String formatHex(byte[] digest) {

        // Try-with-resources closes the Formatter after its text has been read.
        try ( Formatter fmt = new Formatter() ) {
            fmt.format("0x");
            for ( byte b : digest ) {
                // Each byte becomes two upper-case hex digits, with a negative byte printed as its
                // unsigned value, so {0x0A, -1} gives 0x0AFF.
                fmt.format("%02X", b);
            }
            return fmt.toString();
        }
    }
}
