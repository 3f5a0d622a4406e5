package com.aerospike.connect.tls.reload

import com.aerospike.connect.io.FilesWatcher
import com.aerospike.connect.tls.config.TlsConfig
import mu.KLogger
import mu.KotlinLogging
import java.io.Closeable
import java.io.File

/**
 * Abstract class for [SslContext] or [javax.net.ssl.SSLContext].
 *
 * @property tlsConfig The [TlsConfig] to use.
 * @param sslContext The [SslContext] or [javax.net.ssl.SSLContext] to use.
 */
abstract class DynamicContext<T: Any>(
    private val tlsConfig: TlsConfig,
    sslContext: T
) : FilesWatcher.Listener, Closeable {
    // Current ssl context used by connection.
    @Volatile
    private var currentSslContext: T? = sslContext

    // Current ssl context update exception.
    @Volatile
    private var sslContextUpdateException: Exception? = null

    // Used to watch for ssl certs modifications.
    private val filesWatcher = FilesWatcher(
        filesToWatch = tlsConfig.allConfiguredFiles,
        watchIntervalMs = tlsConfig.certRefreshIntervalMs!!,
        listener = Listener()
    )

    /**
     * Properties initialize in declaration order, so filesWatcher already exists here; a null
     * certRefreshIntervalMs has already failed construction.
     */
    init {
        log.info {
            "watching files=${filesWatcher.filesToWatch} every ${filesWatcher.watchIntervalMs}ms for ssl certificate updates"
        }
    }

    /**
     * Returns an [SslContext] or [javax.net.ssl.SSLContext].
     *
     * @param tlsConfig The [TlsConfig] to use.
     * @return An [SslContext] or a [javax.net.ssl.SSLContext].
     */
    abstract fun createContext(tlsConfig: TlsConfig): T

    /**
     * Cancel the task for watching files.
     */
    override fun close() {
        log.debug(DynamicContextCloseClosure)
        // Only stops watching; the current context and any recorded exception stay as they are.
        filesWatcher.cancel()
    }

    /**
     * Gets the current [T].
     */
    val sslContext: T
        get() {
            // Each volatile field is read once, so the checks below work on these local values
            // rather than rereading them.
            val context = currentSslContext
            val exception = sslContextUpdateException
            // A recorded failure wins: callers get the exception until a later reload succeeds and
            // clears it.
            exception?.let {
                throw it
            }
            context?.let {
                return it
            }

            throw IllegalStateException("both ssl context and ssl context update exception are null")
        }

    /**
     * Records [e] as the ssl context update failure and clears [currentSslContext].
     */
    private fun updateSslContext(e: Exception) {
        log.error(e) { "error in updating ssl context for tls config=$tlsConfig" }
        sslContextUpdateException = e
        // Clearing the context means the getter throws this exception until a later reload
        // succeeds.
        currentSslContext = null
    }

    /**
     * Updates the [currentSslContext] to [context].
     */
    private fun updateSslContext(context: T) {
        log.info(DynamicContextUpdateSslContextClosure2)
        currentSslContext = context
        // Clearing the exception lets the getter return the new context again after an earlier
        // failed reload.
        sslContextUpdateException = null
    }

    /**
     * Reloads the ssl context for [tlsConfig] when watched files are modified.
     */
    override fun onFilesModified(modifiedFiles: List<File>) {
        log.info {
            "files modified=$modifiedFiles, reloading ssl context for tls config=$tlsConfig"
        }
        try {
            val context = createContext(tlsConfig)
            updateSslContext(context)
        } catch (e: Exception) {
            updateSslContext(e)
        }
    }

    /**
     * Logs the [FilesWatcher] exception and records it as the ssl context update failure.
     */
    override fun onFilesModifiedError(exception: Exception) {
        log.error {
            "files modified check failed - ${exception.message}"
        }
        // A watch failure also invalidates the current context, so the getter throws it until a
        // later successful reload.
        updateSslContext(exception)
    }

    /**
     * Forwards watcher callbacks to the outer class's open handlers, so subclass overrides of them
     * still receive events.
     */
    private inner class Listener: FilesWatcher.Listener {
        override fun onFilesModified(modifiedFiles: List<File>) {
            this@DynamicContext.onFilesModified(modifiedFiles)
        }

        override fun onFilesModifiedError(exception: Exception) {
            this@DynamicContext.onFilesModifiedError(exception)
        }
    }

    companion object {
        private val log: KLogger = KotlinLogging.logger(DynamicContextCompanionLogClosure)
    }
}
