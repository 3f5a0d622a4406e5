package com.aerospike.connect.io

import java.io.File

import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

@Singleton
class FilePathResolver @Inject constructor(
        @Named(WORKING_DIRECTORY) private val workingDir: String
) {
    /**
     * Relative paths resolve against the injected working directory; absolute paths are returned
     * unchanged.
     */
    fun resolve(path: String): File = resolve(File(normalizePath(path)))

    private fun resolve(sourceFile: File): File {
        val path = normalizePath(sourceFile.path)

        return if (!sourceFile.isAbsolute)
            File(workingDir, path).absoluteFile
        else
            sourceFile
    }

    private fun normalizePath(path: String): String =
            if (path.startsWith("file://")) path.replaceFirst("file://", "") else path

    companion object {
        const val WORKING_DIRECTORY = "com.aerospike.connect.outbound.io.FilePathResolver.workingDirectory"
    }
}
