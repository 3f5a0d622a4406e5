package com.aerospike.connect.logging

import io.github.oshai.kotlinlogging.KLoggingEventBuilder
import io.github.oshai.kotlinlogging.Level
import io.github.oshai.kotlinlogging.Marker

/**
 * A thin delegating wrapper around [io.github.oshai.kotlinlogging.KLogger].
 *
 * All functions are simply forwarded. Overloaded variants mirror the underlying library
 * to preserve full API coverage.
 */
class KLogger(private val delegate: io.github.oshai.kotlinlogging.KLogger) {
    /** Underlying logger name. */
    val name: String get() = delegate.name

    /** TRACE with on-demand message evaluation. */
    fun trace(message: () -> Any?) = delegate.trace(message)
    /** DEBUG with on-demand message evaluation. */
    fun debug(message: () -> Any?) = delegate.debug(message)
    /** INFO with on-demand message evaluation. */
    fun info(message: () -> Any?) = delegate.info(message)
    /** WARN with on-demand message evaluation. */
    fun warn(message: () -> Any?) = delegate.warn(message)
    /** ERROR with on-demand message evaluation. */
    fun error(message: () -> Any?) = delegate.error(message)

    /** TRACE with optional throwable. */
    fun trace(throwable: Throwable?, message: () -> Any?) = delegate.trace(throwable, message)
    /** DEBUG with optional throwable. */
    fun debug(throwable: Throwable?, message: () -> Any?) = delegate.debug(throwable, message)
    /** INFO with optional throwable. */
    fun info(throwable: Throwable?, message: () -> Any?) = delegate.info(throwable, message)
    /** WARN with optional throwable. */
    fun warn(throwable: Throwable?, message: () -> Any?) = delegate.warn(throwable, message)
    /** ERROR with optional throwable. */
    fun error(throwable: Throwable?, message: () -> Any?) = delegate.error(throwable, message)

    /** TRACE with throwable and marker. */
    fun trace(throwable: Throwable? = null, marker: Marker?, message: () -> Any?) = delegate.trace(throwable, marker, message)
    /** DEBUG with throwable and marker. */
    fun debug(throwable: Throwable? = null, marker: Marker?, message: () -> Any?) = delegate.debug(throwable, marker, message)
    /** INFO with throwable and marker. */
    fun info(throwable: Throwable? = null, marker: Marker?, message: () -> Any?) = delegate.info(throwable, marker, message)
    /** WARN with throwable and marker. */
    fun warn(throwable: Throwable? = null, marker: Marker?, message: () -> Any?) = delegate.warn(throwable, marker, message)
    /** ERROR with throwable and marker. */
    fun error(throwable: Throwable? = null, marker: Marker?, message: () -> Any?) = delegate.error(throwable, marker, message)

    /** Fluent TRACE logging builder. */
    fun atTrace(marker: Marker?, block: KLoggingEventBuilder.() -> Unit) = delegate.atTrace(marker, block)
    /**
     * Marker-less form of the fluent TRACE builder. The marker overload above gives its marker no
     * default, so without this one a bare `atTrace { ... }` call would not compile and callers
     * would have to pass an explicit null. The block is handed to the delegate unchanged.
     */
    fun atTrace(block: KLoggingEventBuilder.() -> Unit) = delegate.atTrace(block)
    /** Fluent DEBUG logging builder. */
    fun atDebug(marker: Marker?, block: KLoggingEventBuilder.() -> Unit) = delegate.atDebug(marker, block)
    /**
     * Marker-less form of the fluent DEBUG builder. It keeps the `atDebug { ... }` trailing-lambda
     * call working, because the marker overload requires the marker argument. Removing it would
     * break every caller that omits the marker.
     */
    fun atDebug(block: KLoggingEventBuilder.() -> Unit) = delegate.atDebug(block)
    /** Fluent INFO logging builder. */
    fun atInfo(marker: Marker?, block: KLoggingEventBuilder.() -> Unit) = delegate.atInfo(marker, block)
    /**
     * Marker-less form of the fluent INFO builder. It forwards to the delegate's single-argument
     * `atInfo`, not to the marker overload with null. Any marker handling therefore stays whatever
     * the delegate does when no marker is supplied.
     */
    fun atInfo(block: KLoggingEventBuilder.() -> Unit) = delegate.atInfo(block)
    /** Fluent WARN logging builder. */
    fun atWarn(marker: Marker?, block: KLoggingEventBuilder.() -> Unit) = delegate.atWarn(marker, block)
    /**
     * Marker-less form of the fluent WARN builder. It is kept as a separate overload rather than a
     * default on the marker variant, matching the other levels. `at(level, marker, block)` is the
     * only builder here whose marker defaults to null.
     */
    fun atWarn(block: KLoggingEventBuilder.() -> Unit) = delegate.atWarn(block)
    /** Fluent ERROR logging builder. */
    fun atError(marker: Marker?, block: KLoggingEventBuilder.() -> Unit) = delegate.atError(marker, block)
    /**
     * Marker-less form of the fluent ERROR builder. Like the other four, it returns whatever the
     * delegate returns, so adding a different explicit return type here would change the public
     * signature for existing callers.
     */
    fun atError(block: KLoggingEventBuilder.() -> Unit) = delegate.atError(block)
    /** Fluent logging builder at arbitrary [level]. */
    fun at(level: Level, marker: Marker? = null, block: KLoggingEventBuilder.() -> Unit) = delegate.at(level, marker, block)

    /** Log ENTRY event. */
    fun entry(vararg arguments: Any) = delegate.entry(*arguments)
    /** Log EXIT event. */
    fun exit() = delegate.exit()
    /** Log EXIT event with result. */
    fun <T> exit(result: T): T = delegate.exit(result)
    /** Log THROWING event and return [throwable]. */
    fun <T: Throwable> throwing(throwable: T): T = delegate.throwing(throwable)
    /** Log CATCHING event. */
    fun <T: Throwable> catching(throwable: T) = delegate.catching(throwable)

    /** Check if TRACE level enabled for optional [marker]. */
    fun isTraceEnabled(marker: Marker? = null): Boolean = delegate.isTraceEnabled(marker)
    /** Check if DEBUG level enabled for optional [marker]. */
    fun isDebugEnabled(marker: Marker? = null): Boolean = delegate.isDebugEnabled(marker)
    /** Check if INFO level enabled for optional [marker]. */
    fun isInfoEnabled(marker: Marker? = null): Boolean = delegate.isInfoEnabled(marker)
    /** Check if WARN level enabled for optional [marker]. */
    fun isWarnEnabled(marker: Marker? = null): Boolean = delegate.isWarnEnabled(marker)
    /** Check if ERROR level enabled for optional [marker]. */
    fun isErrorEnabled(marker: Marker? = null): Boolean = delegate.isErrorEnabled(marker)
    /** True if logging appears disabled at all levels. */
    fun isLoggingOff(marker: Marker? = null): Boolean = delegate.isLoggingOff(marker)
    /** Check if [level] is enabled (optionally with [marker]). */
    fun isLoggingEnabledFor(level: Level, marker: Marker? = null): Boolean = delegate.isLoggingEnabledFor(level, marker)

    /** TRACE lambda with optional marker. */
    fun trace(marker: Marker?, msg: () -> Any?) = delegate.trace(marker, msg)
    /** DEBUG lambda with optional marker. */
    fun debug(marker: Marker?, msg: () -> Any?) = delegate.debug(marker, msg)
    /** INFO lambda with optional marker. */
    fun info(marker: Marker?, msg: () -> Any?) = delegate.info(marker, msg)
    /** WARN lambda with optional marker. */
    fun warn(marker: Marker?, msg: () -> Any?) = delegate.warn(marker, msg)
    /** ERROR lambda with optional marker. */
    fun error(marker: Marker?, msg: () -> Any?) = delegate.error(marker, msg)
    /** TRACE lambda with throwable. */
    fun trace(marker: Marker?, t: Throwable?, msg: () -> Any?) = delegate.trace(marker, t, msg)
    /** DEBUG lambda with throwable. */
    fun debug(marker: Marker?, t: Throwable?, msg: () -> Any?) = delegate.debug(marker, t, msg)
    /** INFO lambda with throwable. */
    fun info(marker: Marker?, t: Throwable?, msg: () -> Any?) = delegate.info(marker, t, msg)
    /** WARN lambda with throwable. */
    fun warn(marker: Marker?, t: Throwable?, msg: () -> Any?) = delegate.warn(marker, t, msg)
    /** ERROR lambda with throwable. */
    fun error(marker: Marker?, t: Throwable?, msg: () -> Any?) = delegate.error(marker, t, msg)

    /** True if TRACE level enabled. */
    val isTraceEnabled: Boolean get() = delegate.isTraceEnabled
    /** True if DEBUG level enabled. */
    val isDebugEnabled: Boolean get() = delegate.isDebugEnabled
    /** True if INFO level enabled. */
    val isInfoEnabled: Boolean get() = delegate.isInfoEnabled
    /** True if WARN level enabled. */
    val isWarnEnabled: Boolean get() = delegate.isWarnEnabled
    /** True if ERROR level enabled. */
    val isErrorEnabled: Boolean get() = delegate.isErrorEnabled
    /** True if logging appears disabled at all levels. */
    val isLoggingOff: Boolean get() = delegate.isLoggingOff

    /** TRACE parameterless message. */
    fun trace(msg: String?) = delegate.trace(msg)
    /** TRACE single argument message. */
    fun trace(msg: String?, arg: Any?) = delegate.trace(msg, arg)
    /** TRACE two argument message. */
    fun trace(msg: String?, arg1: Any?, arg2: Any?) = delegate.trace(msg, arg1, arg2)
    /** TRACE varargs message. */
    fun trace(msg: String?, vararg arguments: Any?) = delegate.trace(msg, *arguments)
    /** TRACE with throwable. */
    fun trace(msg: String?, t: Throwable?) = delegate.trace(msg, t)

    /** TRACE with marker and no args. */
    fun trace(marker: Marker?, msg: String?) = delegate.trace(marker, msg)
    /** TRACE with marker and single argument. */
    fun trace(marker: Marker?, msg: String?, arg: Any?) = delegate.trace(marker, msg, arg)
    /** TRACE with marker and two arguments. */
    fun trace(marker: Marker?, msg: String?, arg1: Any?, arg2: Any?) = delegate.trace(marker, msg, arg1, arg2)
    /** TRACE with marker and varargs. */
    fun trace(marker: Marker?, msg: String?, vararg arguments: Any?) = delegate.trace(marker, msg, *arguments)
    /** TRACE with marker and throwable. */
    fun trace(marker: Marker?, msg: String?, t: Throwable?) = delegate.trace(marker, msg, t)

    /** DEBUG parameterless message. */
    fun debug(msg: String?) = delegate.debug(msg)
    /** DEBUG single argument message. */
    fun debug(msg: String?, arg: Any?) = delegate.debug(msg, arg)
    /** DEBUG two argument message. */
    fun debug(msg: String?, arg1: Any?, arg2: Any?) = delegate.debug(msg, arg1, arg2)
    /** DEBUG varargs message. */
    fun debug(msg: String?, vararg arguments: Any?) = delegate.debug(msg, *arguments)
    /** DEBUG with throwable. */
    fun debug(msg: String?, t: Throwable?) = delegate.debug(msg, t)

    /** DEBUG with marker and no args. */
    fun debug(marker: Marker?, msg: String?) = delegate.debug(marker, msg)
    /** DEBUG with marker and single argument. */
    fun debug(marker: Marker?, msg: String?, arg: Any?) = delegate.debug(marker, msg, arg)
    /** DEBUG with marker and two arguments. */
    fun debug(marker: Marker?, msg: String?, arg1: Any?, arg2: Any?) = delegate.debug(marker, msg, arg1, arg2)
    /** DEBUG with marker and varargs. */
    fun debug(marker: Marker?, msg: String?, vararg arguments: Any?) = delegate.debug(marker, msg, *arguments)
    /** DEBUG with marker and throwable. */
    fun debug(marker: Marker?, msg: String?, t: Throwable?) = delegate.debug(marker, msg, t)

    /** INFO parameterless message. */
    fun info(msg: String?) = delegate.info(msg)
    /** INFO single argument message. */
    fun info(msg: String?, arg: Any?) = delegate.info(msg, arg)
    /** INFO two argument message. */
    fun info(msg: String?, arg1: Any?, arg2: Any?) = delegate.info(msg, arg1, arg2)
    /** INFO varargs message. */
    fun info(msg: String?, vararg arguments: Any?) = delegate.info(msg, *arguments)
    /** INFO with throwable. */
    fun info(msg: String?, t: Throwable?) = delegate.info(msg, t)

    /** INFO with marker and no args. */
    fun info(marker: Marker?, msg: String?) = delegate.info(marker, msg)
    /** INFO with marker and single argument. */
    fun info(marker: Marker?, msg: String?, arg: Any?) = delegate.info(marker, msg, arg)
    /** INFO with marker and two arguments. */
    fun info(marker: Marker?, msg: String?, arg1: Any?, arg2: Any?) = delegate.info(marker, msg, arg1, arg2)
    /** INFO with marker and varargs. */
    fun info(marker: Marker?, msg: String?, vararg arguments: Any?) = delegate.info(marker, msg, *arguments)
    /** INFO with marker and throwable. */
    fun info(marker: Marker?, msg: String?, t: Throwable?) = delegate.info(marker, msg, t)

    /** WARN parameterless message. */
    fun warn(msg: String?) = delegate.warn(msg)
    /** WARN single argument message. */
    fun warn(msg: String?, arg: Any?) = delegate.warn(msg, arg)
    /** WARN varargs message. */
    fun warn(msg: String?, vararg arguments: Any?) = delegate.warn(msg, *arguments)
    /** WARN two argument message. */
    fun warn(msg: String?, arg1: Any?, arg2: Any?) = delegate.warn(msg, arg1, arg2)
    /** WARN with throwable. */
    fun warn(msg: String?, t: Throwable?) = delegate.warn(msg, t)

    /** WARN with marker and no args. */
    fun warn(marker: Marker?, msg: String?) = delegate.warn(marker, msg)
    /** WARN with marker and single argument. */
    fun warn(marker: Marker?, msg: String?, arg: Any?) = delegate.warn(marker, msg, arg)
    /** WARN with marker and two arguments. */
    fun warn(marker: Marker?, msg: String?, arg1: Any?, arg2: Any?) = delegate.warn(marker, msg, arg1, arg2)
    /** WARN with marker and varargs. */
    fun warn(marker: Marker?, msg: String?, vararg arguments: Any?) = delegate.warn(marker, msg, *arguments)
    /** WARN with marker and throwable. */
    fun warn(marker: Marker?, msg: String?, t: Throwable?) = delegate.warn(marker, msg, t)

    /** ERROR parameterless message. */
    fun error(msg: String?) = delegate.error(msg)
    /** ERROR single argument message. */
    fun error(msg: String?, arg: Any?) = delegate.error(msg, arg)
    /** ERROR two argument message. */
    fun error(msg: String?, arg1: Any?, arg2: Any?) = delegate.error(msg, arg1, arg2)
    /** ERROR varargs message. */
    fun error(msg: String?, vararg arguments: Any?) = delegate.error(msg, *arguments)
    /** ERROR with throwable. */
    fun error(msg: String?, t: Throwable?) = delegate.error(msg, t)

    /** ERROR with marker and no args. */
    fun error(marker: Marker?, msg: String?) = delegate.error(marker, msg)
    /** ERROR with marker and single argument. */
    fun error(marker: Marker?, msg: String?, arg: Any?) = delegate.error(marker, msg, arg)
    /** ERROR with marker and two arguments. */
    fun error(marker: Marker?, msg: String?, arg1: Any?, arg2: Any?) = delegate.error(marker, msg, arg1, arg2)
    /** ERROR with marker and varargs. */
    fun error(marker: Marker?, msg: String?, vararg arguments: Any?) = delegate.error(marker, msg, *arguments)
    /** ERROR with marker and throwable. */
    fun error(marker: Marker?, msg: String?, t: Throwable?) = delegate.error(marker, msg, t)
}
