/*
 * Keeps the current TLS context of type T and rebuilds it with createContext whenever the files
 * watcher reports that the configured files changed. A failed rebuild or a watcher error replaces
 * the context with that exception, so getSslContext throws it until a later rebuild succeeds. The
 * watcher starts at construction and reports through the inner Listener. Both volatile fields are
 * swapped as a pair by the two updateSslContext overloads.
 */
package com.aerospike.connect.tls.reload

import com.aerospike.connect.io.FilesWatcher
import com.aerospike.connect.tls.config.TlsConfig
import mu.KotlinLogging
import java.io.Closeable
import java.io.File

// Dynamic SSL context that uses files watcher to
// update underlying ssl context (and corresponding ssl context update exception).
internal abstract class DynamicContext<T>(
    private val tlsConfig: TlsConfig,
    sslContext: T
) : FilesWatcher.Listener, Closeable {
    @Volatile
    private var sslContext: T? = sslContext

    @Volatile
    private var sslContextUpdateException: Exception? = null

    /**
     * Construction fails with NullPointerException when certRefreshIntervalMs is not configured.
     */
    private val filesWatcher = FilesWatcher(
        tlsConfig.allConfiguredFiles,
        tlsConfig.certRefreshIntervalMs!!,
        Listener()
    )

    init {
        log.info(DynamicContextClosure(this))
    }

    abstract fun createContext(tlsConfig: TlsConfig): T

    override fun close() {
        log.debug(DynamicContextCloseClosure)

        // Only stops watching; the last context or exception stays readable through getSslContext.
        filesWatcher.cancel()
    }

    fun getSslContext(): T {
        val context = sslContext
        val exception = sslContextUpdateException
        // The exception is checked first; after a failed reload the context is null anyway, so
        // callers get the reload error, not the old context.
        if (exception != null) {
            throw exception
        } else if (context != null) {
            return context
        } else {
            throw IllegalStateException(
                "both ssl context and ssl context update exception are null"
            )
        }
    }

    private fun updateSslContext(e: Exception) {
        log.error(e) {
            "error in updating ssl context for tls config=$tlsConfig"
        }

        // The exception is stored before the context is cleared.
        sslContextUpdateException = e
        sslContext = null
    }

    private fun updateSslContext(sslContext: T) {
        log.info(DynamicContextUpdateSslContextClosure2)

        // The new context is stored before the error is cleared.
        this.sslContext = sslContext
        sslContextUpdateException = null
    }

    override fun onFilesModified(modifiedFiles: List<File>) {
        log.info(DynamicContextOnFilesModifiedClosure(modifiedFiles, this))

        try {
            val sslContext = createContext(tlsConfig)
            updateSslContext(sslContext)
        } catch (e: Exception) {
            // An exception thrown by createContext is stored instead of propagating to the
            // watcher.
            updateSslContext(e)
        }
    }

    override fun onFilesModifiedError(exception: Exception) {
        log.error(DynamicContextOnFilesModifiedErrorClosure(exception))

        updateSslContext(exception)
    }

    companion object {
        private val log = KotlinLogging.logger(DynamicContextCompanionLogClosure)
    }

    /**
     * Forwards watcher callbacks to the enclosing instance's overrides.
     */
    private inner class Listener : FilesWatcher.Listener {
        override fun onFilesModified(modifiedFiles: List<File>) {
            this@DynamicContext.onFilesModified(modifiedFiles)
        }

        override fun onFilesModifiedError(exception: Exception) {
            this@DynamicContext.onFilesModifiedError(exception)
        }
    }
}
