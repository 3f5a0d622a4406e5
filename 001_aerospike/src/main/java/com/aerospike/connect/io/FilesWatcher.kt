package com.aerospike.connect.io

import com.aerospike.connect.logging.KotlinLogging

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Watches files for modifications by listening to last modification time property.
 * Listener is notified on detection of any file modification. Please notice that listener is not notified
 * for each file separately.
 *
 * @param filesToWatch files which should be watched for modifications
 * @param watchIntervalMs interval in milliseconds of checking if any of files has been modified
 * @param listener callback notifier for onFilesModified event
 */
class FilesWatcher(
    val filesToWatch: List<File>,
    val watchIntervalMs: Long,
    val listener: Listener
) {
    companion object {
        private val log = KotlinLogging.logger {}
        /**
         * One thread serves every watcher, so a slow listener delays the checks of all other
         * watchers.
         */
        private val executors = Executors.newScheduledThreadPool(1)
    }

    init {
        // Rejected here, because scheduleWithFixedDelay does not accept a delay of zero or less.
        if (watchIntervalMs < 1) {
            throw IllegalArgumentException("invalid watchIntervalMs=${watchIntervalMs}, should be > 0")
        }
    }

    interface Listener {
        fun onFilesModified(modifiedFiles: List<File>)
        fun onFilesModifiedError(exception: Exception)
    }

    /**
     * last modification time of files
     */
    private var lastModified: Map<File, Long> =
        try {
            // If a file cannot be read, File.lastModified gives 0 for it, so the file counts as
            // modified once it becomes readable.
            getModifiedTimes()
        } catch (e: Exception) {
            log.debug(e) { "Failed exact initialization of lastModified" }
            filesToWatch.associate { it to it.lastModified() }
        }

    init {
        log.trace { "initial lastModified=$lastModified" }
    }

    /*
    *       M E T H O D S
     */

    private val watchJob = {
        log.trace { "schedule watch job" }
        executors.scheduleWithFixedDelay(
            createWatchJob(),
            watchIntervalMs, watchIntervalMs, TimeUnit.MILLISECONDS
        )
    }()

    /**
     * Cancels watch job. Notifications to [listener] will be not fired after call of this method.
     */
    fun cancel() {
        log.trace { "cancelling watch job on files=$filesToWatch" }
        // Passing false lets a check that is already running finish, so one more listener call can
        // still happen.
        val cancelled = watchJob.cancel(false)
        log.debug { "watch job on files=$filesToWatch cancelled=$cancelled" }
    }

    /**
     * The first check runs one interval after construction. lastModified is declared before
     * watchJob so it is set before scheduling.
     */
    private fun createWatchJob() =
        Runnable {
            log.trace { "checking for file modification" }
            // On failure this stays empty, so only the error callback fires. lastModified is kept,
            // so the next check compares against the same times.
            var modifiedFiles: List<File> = emptyList()
            try {
                modifiedFiles = getModifiedFiles()
                log.trace { "modified files=$modifiedFiles" }
            } catch (e: Exception) {
                log.debug(e) { "failed to check modification of files=$filesToWatch" }
                invokeListener(e)
            }
            if (modifiedFiles.isNotEmpty())
                invokeListener(modifiedFiles)
        }

    private fun invokeListener(modifiedFiles: List<File>) {
        try {
            log.debug { "invoking listener with modified files=$modifiedFiles" }
            listener.onFilesModified(modifiedFiles)
            log.trace { "onFilesModified listener finished files=$modifiedFiles" }
        } catch (e: Exception) {
            // Exceptions are caught so a failing listener does not stop later scheduled runs.
            log.error(e) { "listener failed on call to onFilesModified=${modifiedFiles}" }
        }
    }

    private fun invokeListener(e: Exception) {
        try {
            log.debug { "invoking listener with error=${e.message}" }
            listener.onFilesModifiedError(e)
            log.trace { "onFilesModifiedError listener finished" }
        } catch (e1: Exception) {
            log.debug(e1) { "listener failed on call to onFilesModifiedError" }
        }
    }

    /**
     * Verify if any of files has been modified since last call to this method.
     */
    internal fun getModifiedFiles(): List<File> {
        val modifiedTimes = getModifiedTimes()
        log.trace { "latest modified times=$modifiedTimes" }
        val modified = mutableMapOf<File, Long>()
        for ((file, time) in lastModified) {
            if (modifiedTimes[file] == null) modified[file] = time
            else if (time != modifiedTimes[file]) modified[file] = time
        }
        log.trace { "modified files=$modified" }
        // The stored times change only when something differed. If a file goes from 100 to 200 it
        // is reported once, and the next check returns an empty list.
        if (modified.isNotEmpty()) {
            log.debug { "lastModified updated to $modifiedTimes from $lastModified" }
            lastModified = modifiedTimes
        }
        return modified.keys.toList()
    }

    /**
     * Reads files' last modification times
     */
    private fun getModifiedTimes(): Map<File, Long> =
        filesToWatch.associateWith {
            // If any file is missing or unreadable, this throws for the whole check.
            Files.readAttributes(it.toPath(), BasicFileAttributes::class.java)
                .lastModifiedTime().toMillis()
        }
}
