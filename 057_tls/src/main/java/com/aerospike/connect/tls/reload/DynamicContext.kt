/*
 * Holds a context of any type T and rebuilds it through the subclass's createContext whenever a
 * FilesWatcher reports that the TLS config's files changed. The latest context and the latest
 * failure live in two volatile fields, and each update sets both. The watcher starts during
 * construction and keeps running until close cancels it.
 */
package com.aerospike.connect.tls.reload

import com.aerospike.connect.io.FilesWatcher
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.tls.config.TlsConfig
import java.io.Closeable
import java.io.File

abstract class DynamicContext<T>(
    private val tlsConfig: TlsConfig,
    sslContext: T,
) : FilesWatcher.Listener, Closeable {

    @Volatile
    private var sslContext: T? = sslContext

    @Volatile
    private var sslContextUpdateException: Exception? = null

    private val filesWatcher: FilesWatcher = FilesWatcher(
        filesToWatch = tlsConfig.getAllConfiguredFiles(),
        watchIntervalMs = tlsConfig.certRefreshIntervalMs!!,
        listener = Listener(),
    ).also {
        log.info {
            "watching files=${it.filesToWatch} every ${it.watchIntervalMs}ms for ssl certificate updates"
        }
    }

    abstract fun createContext(tlsConfig: TlsConfig): T

    override fun close() {
        log.debug { "cancelling files watcher" }
        filesWatcher.cancel()
    }

    fun getSslContext(): T {
        val context = sslContext
        val exception = sslContextUpdateException
        when {
            // The exception is checked first, so after a failed reload every call rethrows it
            // until a later reload succeeds, rather than serving the previous context.
            exception != null -> throw exception
            context != null -> return context
            else -> throw IllegalStateException("both ssl context and ssl context update exception are null")
        }
    }

    private fun updateSslContext(e: Exception) {
        log.error(e) { "error in updating ssl context for tls config=$tlsConfig" }
        sslContextUpdateException = e
        sslContext = null
    }

    private fun updateSslContext(context: T) {
        log.info { "updating to new ssl context " }
        sslContext = context
        sslContextUpdateException = null
    }

    override fun onFilesModified(modifiedFiles: List<File>) {
        log.info { "files modified=$modifiedFiles, reloading ssl context for tls config=$tlsConfig" }

        try {
            val context = createContext(tlsConfig)
            updateSslContext(context)
        } catch (e: Exception) {
            updateSslContext(e)
        }
    }

    override fun onFilesModifiedError(exception: Exception) {
        log.error { "files modified check failed - ${exception.message}" }
        // A failure to check the files counts as a failed reload, so getSslContext throws it until
        // the next successful reload.
        updateSslContext(exception)
    }

    /**
     * Forwards watcher callbacks to the outer class's overrides.
     */
    private inner class Listener : FilesWatcher.Listener {
        override fun onFilesModified(modifiedFiles: List<File>) {
            this@DynamicContext.onFilesModified(modifiedFiles)
        }

        override fun onFilesModifiedError(exception: Exception) {
            this@DynamicContext.onFilesModifiedError(exception)
        }
    }

    companion object {
        private val log = KotlinLogging.logger { }
    }
}
