/*
 * Chooses the Kafka topic for a message from the configured mode. STATIC uses the configured
 * topic. SET uses the key's set, and PATH uses the request path; each falls back to the configured
 * topic when that value is null, or for PATH also empty. NAMESPACE has no fallback, so a null
 * namespace gives a null topic.
 */
package com.aerospike.connect.kafka;

import com.aerospike.connect.data.Key;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Router {

    private static final Logger logger = LogManager.getLogger();

    private final Mode mode;
    private final String topic;

    public Router(Mode mode, String topic) {
        this.mode = mode;
        this.topic = topic;
    }

    public String routeMessage(Key key, String requestPath) {
        String topic = this.topic;

        switch (mode) {
            case NAMESPACE:
                topic = key.getNamespace();
                break;
            case SET:
                if (key.getSet() != null) {
                    topic = key.getSet();
                }
                break;
            case PATH:
                // With PATH mode and path "orders" the topic becomes "orders"; with an empty or
                // null path the configured topic is kept.
                if (requestPath != null && ! requestPath.isEmpty()) {
                    topic = requestPath;
                }
                break;
            default:
                break;
        }

        logger.debug("Routing message for {} to topic \"{}\" [{}]", key, topic, mode);

        return topic;
    }

    public enum Mode {
        STATIC, NAMESPACE, SET, PATH
    }
}
