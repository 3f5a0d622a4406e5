/*
 * Lists the two route kinds and parses them from configuration text, ignoring case under the
 * default locale.
 */
package com.aerospike.connect.outbound.router

import java.util.Locale

/**
 * Represents the type of one topic/queue destination route.
 */
enum class TopicOutboundRouteType {
    QUEUE, TOPIC;

    companion object {
        fun fromString(str: String): TopicOutboundRouteType {
            // For example, "Queue" gives QUEUE, while "stream" throws a plain Exception that
            // quotes the input.
            return when (str.lowercase(Locale.getDefault())) {
                "queue" -> QUEUE
                "topic" -> TOPIC
                else -> throw Exception("unknown route type: $str")
            }
        }
    }
}
