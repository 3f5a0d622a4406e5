/*
 * Defines the two route kinds and parses them from strings.
 */
package com.aerospike.connect.outbound.router

import java.util.Locale

enum class TopicOutboundRouteType {
    QUEUE, TOPIC;

    companion object {
        fun fromString(str: String): TopicOutboundRouteType {
            // Matching ignores case, so "Topic" and "TOPIC" both give TOPIC; any other text
            // reaches the throw.
            when (str.lowercase(Locale.getDefault())) {
                "queue" -> return QUEUE
                "topic" -> return TOPIC
            }
            throw Exception("unknown route type: $str")
        }
    }
}
