package com.aerospike.connect.io

import mu.KotlinLogging
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Watches files at [watchIntervalMs] intervals for changes, if changed then any initiated listener
 * is informed with what changed.
 *
 * On initialization [Listener.onFilesModified] is NOT called.
 *
 * WARNING: only handles file modification (i.e. contents changes), it does NOT check for file
 * removal or file move / relocations etc.
 *
 * @param filesToWatch to check for modification
 */
class FilesWatcher(
        val filesToWatch: List<File>,
        val watchIntervalMs: Long,
        val listener: Listener
) {
    init {
        // This runs before any file is read, so a bad interval fails without touching the file
        // system.
        require(watchIntervalMs >= 1) {
            "invalid watchIntervalMs=$watchIntervalMs, should be > 0"
        }
    }

    /**
     * All instances share this one-thread pool, so a listener that blocks in one watcher delays
     * the checks of every other watcher.
     */
    companion object {
        private val log = KotlinLogging.logger {}

        /** Thread safe executors used to schedule different watch jobs */
        private val executors = Executors.newScheduledThreadPool(1)
    }

    /**
     * Used as a listener to watched files, if any watched file has been modified
     * since last check.
     */
    interface Listener {
        /**
         * Called if one or more files are modified (i.e. last modified time changed) from
         * the last known modified time for that file.
         *
         * @param modifiedFiles since last watch job
         */
        fun onFilesModified(modifiedFiles: List<File>)

        /**
         * Called if there is an error during a watch job.
         *
         * @param exception error during the watch process
         */
        fun onFilesModifiedError(exception: Exception)
    }

    /** Get last modified time of each file in millis */
    internal var lastModified = try {
        getModifiedTimes()
    } catch (e: Exception) {
        // File.lastModified() returns 0 for a missing or unreadable file, so such a file is
        // reported as modified on the first successful check.
        log.debug(e) { "Failed exact initialization of lastModified" }
        /** on fail to get modified time for any file, use the standard way of getting it */
        filesToWatch.associateWith { it.lastModified() }
    }.also {
        log.trace { "initial lastModified=$it" }
    }

    /** Used to cancel any running watch jobs i.e. [watchJob] */
    private val watchJob = run {
        // lastModified is declared above this property, so it is set before the job is scheduled;
        // keep that order.
        log.trace { "schedule watch job" }

        /** first run after [watchIntervalMs], then [watchIntervalMs] after each run finishes */
        executors.scheduleWithFixedDelay(
                /** command */ createWatchJob(),
                /** initial delay */ watchIntervalMs,
                /** recurring delay */ watchIntervalMs,
                /** delay time unit */ TimeUnit.MILLISECONDS
        )
    }

    fun cancel() {
        log.trace { "cancelling watch job on files=$filesToWatch" }

        /** don't interrupt ongoing job if any, eventually job should terminate */
        val success = watchJob.cancel(false)

        log.debug { "watch job on files=$filesToWatch cancelled=$success" }
    }

    /**
     * Every exception is caught inside checkForModifications and the listener calls; an exception
     * escaping this Runnable would stop scheduleWithFixedDelay from running it again.
     */
    private fun createWatchJob() = Runnable { checkForModifications() }

    /**
     * Invoked synchronously from watch thread, nothing special happens if it blocks.
     * The watch job for this instance is blocked until the listener returns.
     */
    private fun invokeListener(modifiedFiles: List<File>) {
        // Listener failures are logged and swallowed so later checks keep running.
        try {
            log.debug { "invoking listener with modified files=$modifiedFiles" }

            listener.onFilesModified(modifiedFiles)

            log.trace { "onFilesModified listener finished files=$modifiedFiles" }
        } catch (e: Exception) {
            log.error(e) { "listener failed on call to onFilesModified=$modifiedFiles" }
        }
    }

    private fun invokeListener(e: Exception) {
        try {
            log.debug { "invoking listener with error=${e.message}" }

            listener.onFilesModifiedError(e)

            log.trace { "onFilesModifiedError listener finished" }
        } catch (e: Exception) {
            log.debug(e) { "listener failed on call to onFilesModifiedError" }
        }
    }

    /**
     * Updates [lastModified] with latest modified times of [filesToWatch] if any changed
     *
     * @return modified files if any, otherwise returns empty
     */
    internal fun getModifiedFiles(): List<File> {
        val latestModified = getModifiedTimes()
        log.trace { "latest modified times=$latestModified" }

        /** compare checking if any entries differ, i.e. the times */
        val modified = lastModified.filter {
            // Both maps are keyed by filesToWatch, so their keys match; a file listed twice
            // appears once.
            latestModified[it.key] != lastModified[it.key]
        }.also {
            log.trace { "modified files=$it" }
        }

        if (modified.isNotEmpty()) {
            log.debug { "lastModified updated to $latestModified from $lastModified" }
            // Replaced only when something changed; otherwise the previous map is kept.
            lastModified = latestModified
        }

        return modified.keys.toList()
    }

    /**
     * Use Java NIO's [BasicFileAttributes] to get modified time from the file system.
     * Throws if the attributes of any file can't be read.
     *
     * @return map of file -> modified time in millis
     */
    private fun getModifiedTimes(): Map<File, Long> = filesToWatch.associateWith {
        it.toPath().let {
            Files.readAttributes(it, BasicFileAttributes::class.java)
        }.lastModifiedTime().toMillis()
    }

    private fun checkForModifications() {
        log.trace { "checking for file modification" }

        var modifiedFiles = emptyList<File>()

        // On failure lastModified stays unchanged and modifiedFiles stays empty, so only the error
        // listener runs and the next run compares against the old times again.
        try {
            modifiedFiles = getModifiedFiles()
            log.trace { "modified files=$modifiedFiles" }
        } catch (e: Exception) {
            log.debug(e) { "failed to check modification of files=$filesToWatch" }
            invokeListener(e)
        }

        if (modifiedFiles.isNotEmpty()) {
            invokeListener(modifiedFiles)
        }
    }
}
