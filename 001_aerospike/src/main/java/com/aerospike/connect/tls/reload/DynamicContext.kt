/*
 * Keeps a TLS context of a subclass-defined type current by rebuilding it whenever a FilesWatcher
 * reports that a configured TLS file changed. The watcher is created during construction and calls
 * the inner Listener, which forwards to onFilesModified or onFilesModifiedError. Those handlers
 * call the subclass's createContext and store either the new context or the failure in two
 * volatile fields. getSslContext then returns the context or rethrows the stored failure, and
 * close cancels the watcher.
 */
package com.aerospike.connect.tls.reload

import com.aerospike.connect.io.FilesWatcher
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.tls.config.TlsConfig
import java.io.Closeable
import java.io.File

/**
 * Represents a dynamically updated TLS context.
 * Based on [FilesWatcher], the context will be reloaded if a file is modified.
 *
 * @param <T> the type of TLS context.
 */
abstract class DynamicContext<T>(private val tlsConfig: TlsConfig, sslContext: T) : FilesWatcher.Listener, Closeable {
    /**
     * Volatile so that reads in getSslContext see values written from the watcher's callbacks; it
     * is null only after a failed reload or watch check.
     */
    @Volatile
    private var sslContext: T? = sslContext

    @Volatile
    private var sslContextUpdateException: Exception? = null

    /**
     * certRefreshIntervalMs must be set, because a null interval makes construction throw
     * NullPointerException.
     */
    private val filesWatcher = FilesWatcher(
        tlsConfig.allConfiguredFiles,
        tlsConfig.certRefreshIntervalMs!!,
        Listener()
    )

    init {
        log.info {
            "watching files=${filesWatcher.filesToWatch} every ${filesWatcher.watchIntervalMs}ms " +
                "for ssl certificate updates"
        }
    }

    abstract fun createContext(tlsConfig: TlsConfig): T

    override fun close() {
        log.debug { "cancelling files watcher" }
        filesWatcher.cancel()
    }

    /**
     * Retrieves the latest ssl context or if unable to, throws the exception encountered in reloading the context.
     */
    fun getSslContext(): T {
        // Each volatile field is read once into a local, so the check and the return use the same
        // read of each field.
        val localContext = sslContext
        val localException = sslContextUpdateException

        if (localException != null) {
            throw localException
        }
        return checkNotNull(localContext) { "both ssl context and ssl context update exception are null" }
    }

    /**
     * A failure drops the old context, so callers get the exception instead of a context built
     * from outdated files until a later reload succeeds.
     */
    private fun updateSslContext(e: Exception) {
        log.error(e) { "error in updating ssl context for tls config=$tlsConfig" }
        sslContextUpdateException = e
        sslContext = null
    }

    private fun updateSslContext(newSslContext: T) {
        log.info { "updating to new ssl context " }
        sslContext = newSslContext
        sslContextUpdateException = null
    }

    override fun onFilesModified(modifiedFiles: List<File>) {
        log.info {
            "files modified=$modifiedFiles, reloading ssl context for tls config=$tlsConfig"
        }
        try {
            val newSslContext = createContext(tlsConfig)
            updateSslContext(newSslContext)
        } catch (e: Exception) {
            updateSslContext(e)
        }
    }

    /**
     * A failed watch check is treated like a failed reload and invalidates the current context.
     */
    override fun onFilesModifiedError(exception: Exception) {
        log.error { "files modified check failed - ${exception.message}" }
        updateSslContext(exception)
    }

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
