// Stand-in for the Aerospike Java client class com.aerospike.client.Log, kept in memory in this process.
// The stand-in logs through slf4j; this class only keeps the settings the callers make.
package com.aerospike.client;

public final class Log {
    public enum Level {
        ERROR, WARN, INFO, DEBUG
    }

    private static volatile Level level = Level.INFO;
    private static volatile boolean standardCallback;

    private Log() {
    }

    public static void setCallbackStandard() {
        standardCallback = true;
    }

    public static void setLevel(Level level) {
        Log.level = level;
    }
}
