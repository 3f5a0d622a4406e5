/*
 * Polls a fixed list of files and reports which ones changed since the last check. At construction
 * it records each file's modification time, then schedules a job every watchIntervalMs on a single
 * thread shared by all watchers. Each run rereads the times, compares them to the stored map and
 * passes the differing files to the listener. If the times cannot be read, the listener's error
 * callback gets the exception instead. The stored map is replaced only when at least one file
 * changed.
 */
package com.aerospike.connect.io

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributes
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import mu.KotlinLogging

class FilesWatcher @Throws(IllegalArgumentException::class) constructor(
    val filesToWatch: List<File>,
    val watchIntervalMs: Long,
    val listener: Listener,
) {

    init {
        // A zero or negative interval is rejected here, before scheduleWithFixedDelay would reject
        // it anyway.
        if (watchIntervalMs < 1) {
            throw IllegalArgumentException("invalid watchIntervalMs=$watchIntervalMs, should be > 0")
        }
    }

    // map from file to time last modified
    internal var lastModified = try {
        getModifiedTimes()
    } catch (e: Exception) {
        log.debug(e, FilesWatcherClosure)
        // if failed to get initial times, fall back to File.lastModified()
        filesToWatch.associateWith { it.lastModified() }
    }

    init {
        log.trace { "initial lastModified=$lastModified" }
        log.trace(FilesWatcherClosure4)
    }

    /**
     * Declared after lastModified, so the baseline exists before the first run, which starts one
     * full interval after construction.
     */
    private val watchJob = executors.scheduleWithFixedDelay(
        createWatchJob(), watchIntervalMs, watchIntervalMs, TimeUnit.MILLISECONDS,
    )

    fun cancel() {
        log.trace { "cancelling watch job on files=$filesToWatch" }
        // Passing false lets a check that is already running finish; only later runs are stopped.
        val cancelled = watchJob.cancel(false)
        log.debug { "watch job on files=$filesToWatch cancelled=$cancelled" }
    }

    private fun createWatchJob() = Runnable {
        log.trace(FilesWatcherCreateWatchJobClosure1x1)
        var modifiedFiles = emptyList<File>()
        try {
            modifiedFiles = getModifiedFiles()
            log.trace { "modified files=$modifiedFiles" }
        } catch (e: Exception) {
            log.debug(e) { "failed to check modification of files=$filesToWatch" }
            // On failure modifiedFiles stays empty, so onFilesModified is not also called in this
            // run.
            invokeListener(e)
        }
        if (modifiedFiles.isNotEmpty()) {
            invokeListener(modifiedFiles)
        }
    }

    private fun invokeListener(modifiedFiles: List<File>) {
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
            log.trace(FilesWatcherInvokeListenerClosure5)
        } catch (e: Exception) {
            log.debug(e, FilesWatcherInvokeListenerClosure6)
        }
    }

    @Throws(Exception::class)
    internal fun getModifiedFiles(): List<File> {
        val modifiedTimes = getModifiedTimes()
        log.trace { "latest modified times=$modifiedTimes" }
        // For example, with stored A=100, B=200 and new A=100, B=250, only B is returned.
        val modified = lastModified.filter { (file, time) ->
            modifiedTimes[file] != time
        }
        log.trace { "modified files=$modified" }
        if (modified.isNotEmpty()) {
            log.debug(FilesWatcherGetModifiedFilesClosure3(modifiedTimes, this))
            // update last modified with the new modified times (it may have changed for
            // unmodified files too)
            this.lastModified = modifiedTimes
        }
        return modified.keys.toList()
    }

    private fun getModifiedTimes(): Map<File, Long> =
        filesToWatch.associateWith {
            // Throws if a file is missing or unreadable, which sends the run down the error path.
            val attributes = Files.readAttributes(it.toPath(), BasicFileAttributes::class.java)
            attributes.lastModifiedTime().toMillis()
        }

    interface Listener {
        fun onFilesModified(modifiedFiles: List<File>)
        fun onFilesModifiedError(exception: Exception)
    }

    companion object {
        private val log = KotlinLogging.logger(FilesWatcherCompanionLogClosure)

        /**
         * A slow listener on one watcher delays the checks of every other watcher.
         */
        private val executors = Executors.newScheduledThreadPool(1)
    }
}
