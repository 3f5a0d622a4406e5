/*
 * Maps the configured format name to a factory that returns a new MessageCreator on each call,
 * keeping per-message buffers apart. Only "json" and "msgpack" are accepted, matched
 * case-sensitively, and any other string raises a ConfigException. A null format makes the switch
 * throw a NullPointerException instead.
 */
package com.aerospike.connect.kafka;

import com.aerospike.connect.app.ConfigException;

public abstract class MessageCreatorFactory {

    public static MessageCreatorFactory newMessageCreatorFactory(String format) {
        switch (format) {
            case "json":
                return new JsonMessageCreatorFactory();
            case "msgpack":
                return new MsgPackMessageCreatorFactory();
        }

        throw new ConfigException("Unsupported message format \"" + format + "\" for Kafka connector.");
    }

    public abstract MessageCreator getMessageCreator();

    public static class JsonMessageCreatorFactory extends MessageCreatorFactory {

        @Override
        public MessageCreator getMessageCreator() {
            return new JsonMessageCreator();
        }
    }

    public static class MsgPackMessageCreatorFactory extends MessageCreatorFactory {

        @Override
        public MessageCreator getMessageCreator() {
            return new MsgPackMessageCreator();
        }
    }
}
