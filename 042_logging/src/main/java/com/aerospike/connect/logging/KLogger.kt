/*
 * Wraps a kotlin-logging logger and passes every call straight to it, adding no behaviour of its
 * own. The only state is the delegate, so levels, markers and output are decided by the delegate
 * and its backend. The calls come in groups: lazy lambda messages, event builders at a level, flow
 * tracing with entry, exit, throwing and catching, level checks, and format-string forms with
 * placeholder arguments. KotlinLogging.logger in this package builds one of these around a new
 * delegate.
 */
package com.aerospike.connect.logging

import io.github.oshai.kotlinlogging.KLoggingEventBuilder
import io.github.oshai.kotlinlogging.Level
import io.github.oshai.kotlinlogging.Marker

/**
 * Each method forwards one delegate signature, which makes the function count high, so the
 * function-count rule is suppressed.
 */
@Suppress("TooManyFunctions")
class KLogger(
    private val delegate: io.github.oshai.kotlinlogging.KLogger,
) {
    val name: String
        get() = delegate.name

    // Property forms, for the callers that read these as properties.
    val isTraceEnabled: Boolean
        /**
         * The getter of an is-named property compiles to isTraceEnabled(), which would clash on
         * the JVM with the no-argument function below, so it gets another JVM name; Kotlin callers
         * still write logger.isTraceEnabled without parentheses.
         */
        @JvmName("isTraceEnabledProperty") get() = delegate.isTraceEnabled()

    val isDebugEnabled: Boolean
        /**
         * Renamed for the same JVM clash as the trace property, as is the info property below.
         */
        @JvmName("isDebugEnabledProperty") get() = delegate.isDebugEnabled()

    val isInfoEnabled: Boolean
        @JvmName("isInfoEnabledProperty") get() = delegate.isInfoEnabled()

    /**
     * The lambda reaches the delegate uncalled and is evaluated only when trace is on, so trace {
     * "rows=${rows.size}" } costs nothing while trace is off.
     */
    fun trace(message: () -> Any?) {
        delegate.trace(message)
    }

    fun debug(message: () -> Any?) {
        delegate.debug(message)
    }

    fun info(message: () -> Any?) {
        delegate.info(message)
    }

    fun warn(message: () -> Any?) {
        delegate.warn(message)
    }

    fun error(message: () -> Any?) {
        delegate.error(message)
    }

    /**
     * Throwable-first lambda forms; the throwable may be null and is handed to the delegate as the
     * event's cause.
     */
    fun trace(throwable: Throwable?, message: () -> Any?) {
        delegate.trace(throwable, message)
    }

    fun debug(throwable: Throwable?, message: () -> Any?) {
        delegate.debug(throwable, message)
    }

    fun info(throwable: Throwable?, message: () -> Any?) {
        delegate.info(throwable, message)
    }

    fun warn(throwable: Throwable?, message: () -> Any?) {
        delegate.warn(throwable, message)
    }

    fun error(throwable: Throwable?, message: () -> Any?) {
        delegate.error(throwable, message)
    }

    /**
     * throwable has a default but the marker after it does not, so the default applies only when
     * both are named, as trace(marker = m, message = { "x" }); trace(marker = m) { "x" } resolves
     * to trace(marker, msg) instead, because Kotlin prefers the overload that needs no default.
     */
    fun trace(throwable: Throwable? = null, marker: Marker?, message: () -> Any?) {
        delegate.trace(throwable, marker, message)
    }

    fun debug(throwable: Throwable? = null, marker: Marker?, message: () -> Any?) {
        delegate.debug(throwable, marker, message)
    }

    fun info(throwable: Throwable? = null, marker: Marker?, message: () -> Any?) {
        delegate.info(throwable, marker, message)
    }

    fun warn(throwable: Throwable? = null, marker: Marker?, message: () -> Any?) {
        delegate.warn(throwable, marker, message)
    }

    fun error(throwable: Throwable? = null, marker: Marker?, message: () -> Any?) {
        delegate.error(throwable, marker, message)
    }

    /**
     * The delegate runs the block on an event builder, where it sets fields such as message and
     * cause, and does so only when trace is on for the marker.
     */
    fun atTrace(marker: Marker?, block: KLoggingEventBuilder.() -> Unit) {
        delegate.atTrace(marker, block)
    }

    fun atTrace(block: KLoggingEventBuilder.() -> Unit) {
        delegate.atTrace(block)
    }

    fun atDebug(marker: Marker?, block: KLoggingEventBuilder.() -> Unit) {
        delegate.atDebug(marker, block)
    }

    fun atDebug(block: KLoggingEventBuilder.() -> Unit) {
        delegate.atDebug(block)
    }

    fun atInfo(marker: Marker?, block: KLoggingEventBuilder.() -> Unit) {
        delegate.atInfo(marker, block)
    }

    fun atInfo(block: KLoggingEventBuilder.() -> Unit) {
        delegate.atInfo(block)
    }

    fun atWarn(marker: Marker?, block: KLoggingEventBuilder.() -> Unit) {
        delegate.atWarn(marker, block)
    }

    fun atWarn(block: KLoggingEventBuilder.() -> Unit) {
        delegate.atWarn(block)
    }

    fun atError(marker: Marker?, block: KLoggingEventBuilder.() -> Unit) {
        delegate.atError(marker, block)
    }

    fun atError(block: KLoggingEventBuilder.() -> Unit) {
        delegate.atError(block)
    }

    /**
     * The general form of the at* methods, with the level picked at run time: at(Level.WARN) {
     * message = "slow" } acts like atWarn.
     */
    fun at(level: Level, marker: Marker? = null, block: KLoggingEventBuilder.() -> Unit) {
        delegate.at(level, marker, block)
    }

    /**
     * The * spread passes each argument to the delegate as its own element rather than as one
     * array.
     */
    fun entry(vararg arguments: Any?) {
        delegate.entry(*arguments)
    }

    fun exit() {
        delegate.exit()
    }

    /**
     * Returns result unchanged, so a return value can pass through it: return logger.exit(total)
     * logs and returns total.
     */
    fun <T> exit(result: T): T {
        return delegate.exit(result)
    }

    /**
     * Returns the same throwable typed as T, so throw logger.throwing(IllegalStateException("x"))
     * stays one expression.
     */
    fun <T : Throwable> throwing(throwable: T): T {
        return delegate.throwing(throwable)
    }

    /**
     * Unlike throwing, it returns Unit, so it cannot stand in a throw expression.
     */
    fun <T : Throwable> catching(throwable: T) {
        delegate.catching(throwable)
    }

    /**
     * A call with no argument resolves to the no-argument isTraceEnabled() further down, because
     * that candidate needs no default; this form is reached only when a marker, even null, is
     * passed.
     */
    fun isTraceEnabled(marker: Marker? = null): Boolean {
        return delegate.isTraceEnabled(marker)
    }

    fun isDebugEnabled(marker: Marker? = null): Boolean {
        return delegate.isDebugEnabled(marker)
    }

    fun isInfoEnabled(marker: Marker? = null): Boolean {
        return delegate.isInfoEnabled(marker)
    }

    fun isWarnEnabled(marker: Marker? = null): Boolean {
        return delegate.isWarnEnabled(marker)
    }

    fun isErrorEnabled(marker: Marker? = null): Boolean {
        return delegate.isErrorEnabled(marker)
    }

    fun isLoggingOff(marker: Marker? = null): Boolean {
        return delegate.isLoggingOff(marker)
    }

    fun isLoggingEnabledFor(level: Level, marker: Marker? = null): Boolean {
        return delegate.isLoggingEnabledFor(level, marker)
    }

    /**
     * Marker-first lambda forms; the trailing lambda is still evaluated only when the level is on
     * for that marker.
     */
    fun trace(marker: Marker?, msg: () -> Any?) {
        delegate.trace(marker, msg)
    }

    fun debug(marker: Marker?, msg: () -> Any?) {
        delegate.debug(marker, msg)
    }

    fun info(marker: Marker?, msg: () -> Any?) {
        delegate.info(marker, msg)
    }

    fun warn(marker: Marker?, msg: () -> Any?) {
        delegate.warn(marker, msg)
    }

    fun error(marker: Marker?, msg: () -> Any?) {
        delegate.error(marker, msg)
    }

    /**
     * Here the marker comes before the throwable, the reverse of trace(throwable, marker,
     * message); each form calls the delegate overload that takes the same order.
     */
    fun trace(marker: Marker?, t: Throwable?, msg: () -> Any?) {
        delegate.trace(marker, t, msg)
    }

    fun debug(marker: Marker?, t: Throwable?, msg: () -> Any?) {
        delegate.debug(marker, t, msg)
    }

    fun info(marker: Marker?, t: Throwable?, msg: () -> Any?) {
        delegate.info(marker, t, msg)
    }

    fun warn(marker: Marker?, t: Throwable?, msg: () -> Any?) {
        delegate.warn(marker, t, msg)
    }

    fun error(marker: Marker?, t: Throwable?, msg: () -> Any?) {
        delegate.error(marker, t, msg)
    }

    /**
     * Plain level checks with no marker; warn and error have only these and the marker forms,
     * because only trace, debug and info have property versions above.
     */
    fun isTraceEnabled(): Boolean {
        return delegate.isTraceEnabled
    }

    fun isDebugEnabled(): Boolean {
        return delegate.isDebugEnabled
    }

    fun isInfoEnabled(): Boolean {
        return delegate.isInfoEnabled
    }

    fun isWarnEnabled(): Boolean {
        return delegate.isWarnEnabled
    }

    fun isErrorEnabled(): Boolean {
        return delegate.isErrorEnabled
    }

    fun isLoggingOff(): Boolean {
        return delegate.isLoggingOff
    }

    /**
     * Format-string forms: the delegate fills each {} in msg from the arguments in turn, so
     * trace("read {} of {}", 3, 10) logs "read 3 of 10".
     */
    fun trace(msg: String?) {
        delegate.trace(msg)
    }

    /**
     * The one- and two-argument overloads let short calls skip building a vararg array.
     */
    fun trace(msg: String?, arg: Any?) {
        delegate.trace(msg, arg)
    }

    fun trace(msg: String?, arg1: Any?, arg2: Any?) {
        delegate.trace(msg, arg1, arg2)
    }

    /**
     * Without the * spread, the array would reach the delegate as a single argument.
     */
    fun trace(msg: String?, vararg arguments: Any?) {
        delegate.trace(msg, *arguments)
    }

    /**
     * trace("failed", e) with a Throwable resolves here rather than to trace(msg, arg), since
     * Throwable? is more specific than Any?, so e reaches the delegate as the cause and not as a
     * placeholder value.
     */
    fun trace(msg: String?, t: Throwable?) {
        delegate.trace(msg, t)
    }

    /**
     * Marker-first forms; the marker goes to the delegate along with the format string and
     * arguments.
     */
    fun trace(marker: Marker?, msg: String?) {
        delegate.trace(marker, msg)
    }

    fun trace(marker: Marker?, msg: String?, arg: Any?) {
        delegate.trace(marker, msg, arg)
    }

    fun trace(marker: Marker?, msg: String?, arg1: Any?, arg2: Any?) {
        delegate.trace(marker, msg, arg1, arg2)
    }

    fun trace(marker: Marker?, msg: String?, vararg arguments: Any?) {
        delegate.trace(marker, msg, *arguments)
    }

    fun trace(marker: Marker?, msg: String?, t: Throwable?) {
        delegate.trace(marker, msg, t)
    }

    /**
     * Debug mirrors the trace forms overload for overload, each forwarding the same arguments to
     * the delegate's debug method.
     */
    fun debug(msg: String?) {
        delegate.debug(msg)
    }

    fun debug(msg: String?, arg: Any?) {
        delegate.debug(msg, arg)
    }

    fun debug(msg: String?, arg1: Any?, arg2: Any?) {
        delegate.debug(msg, arg1, arg2)
    }

    fun debug(msg: String?, vararg arguments: Any?) {
        delegate.debug(msg, *arguments)
    }

    fun debug(msg: String?, t: Throwable?) {
        delegate.debug(msg, t)
    }

    fun debug(marker: Marker?, msg: String?) {
        delegate.debug(marker, msg)
    }

    fun debug(marker: Marker?, msg: String?, arg: Any?) {
        delegate.debug(marker, msg, arg)
    }

    fun debug(marker: Marker?, msg: String?, arg1: Any?, arg2: Any?) {
        delegate.debug(marker, msg, arg1, arg2)
    }

    fun debug(marker: Marker?, msg: String?, vararg arguments: Any?) {
        delegate.debug(marker, msg, *arguments)
    }

    fun debug(marker: Marker?, msg: String?, t: Throwable?) {
        delegate.debug(marker, msg, t)
    }

    fun info(msg: String?) {
        delegate.info(msg)
    }

    fun info(msg: String?, arg: Any?) {
        delegate.info(msg, arg)
    }

    fun info(msg: String?, arg1: Any?, arg2: Any?) {
        delegate.info(msg, arg1, arg2)
    }

    fun info(msg: String?, vararg arguments: Any?) {
        delegate.info(msg, *arguments)
    }

    fun info(msg: String?, t: Throwable?) {
        delegate.info(msg, t)
    }

    fun info(marker: Marker?, msg: String?) {
        delegate.info(marker, msg)
    }

    fun info(marker: Marker?, msg: String?, arg: Any?) {
        delegate.info(marker, msg, arg)
    }

    fun info(marker: Marker?, msg: String?, arg1: Any?, arg2: Any?) {
        delegate.info(marker, msg, arg1, arg2)
    }

    fun info(marker: Marker?, msg: String?, vararg arguments: Any?) {
        delegate.info(marker, msg, *arguments)
    }

    fun info(marker: Marker?, msg: String?, t: Throwable?) {
        delegate.info(marker, msg, t)
    }

    fun warn(msg: String?) {
        delegate.warn(msg)
    }

    fun warn(msg: String?, arg: Any?) {
        delegate.warn(msg, arg)
    }

    /**
     * This is declared before the two-argument form, unlike the other levels, but declaration
     * order does not change which overload a call resolves to.
     */
    fun warn(msg: String?, vararg arguments: Any?) {
        delegate.warn(msg, *arguments)
    }

    fun warn(msg: String?, arg1: Any?, arg2: Any?) {
        delegate.warn(msg, arg1, arg2)
    }

    fun warn(msg: String?, t: Throwable?) {
        delegate.warn(msg, t)
    }

    fun warn(marker: Marker?, msg: String?) {
        delegate.warn(marker, msg)
    }

    fun warn(marker: Marker?, msg: String?, arg: Any?) {
        delegate.warn(marker, msg, arg)
    }

    fun warn(marker: Marker?, msg: String?, arg1: Any?, arg2: Any?) {
        delegate.warn(marker, msg, arg1, arg2)
    }

    fun warn(marker: Marker?, msg: String?, vararg arguments: Any?) {
        delegate.warn(marker, msg, *arguments)
    }

    fun warn(marker: Marker?, msg: String?, t: Throwable?) {
        delegate.warn(marker, msg, t)
    }

    fun error(msg: String?) {
        delegate.error(msg)
    }

    fun error(msg: String?, arg: Any?) {
        delegate.error(msg, arg)
    }

    fun error(msg: String?, arg1: Any?, arg2: Any?) {
        delegate.error(msg, arg1, arg2)
    }

    fun error(msg: String?, vararg arguments: Any?) {
        delegate.error(msg, *arguments)
    }

    /**
     * As with trace, error("failed", e) lands here, so e is logged as the cause.
     */
    fun error(msg: String?, t: Throwable?) {
        delegate.error(msg, t)
    }

    fun error(marker: Marker?, msg: String?) {
        delegate.error(marker, msg)
    }

    fun error(marker: Marker?, msg: String?, arg: Any?) {
        delegate.error(marker, msg, arg)
    }

    fun error(marker: Marker?, msg: String?, arg1: Any?, arg2: Any?) {
        delegate.error(marker, msg, arg1, arg2)
    }

    fun error(marker: Marker?, msg: String?, vararg arguments: Any?) {
        delegate.error(marker, msg, *arguments)
    }

    fun error(marker: Marker?, msg: String?, t: Throwable?) {
        delegate.error(marker, msg, t)
    }
}
