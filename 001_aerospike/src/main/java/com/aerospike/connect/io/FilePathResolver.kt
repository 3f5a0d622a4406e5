package com.aerospike.connect.io

import jakarta.inject.Inject
import jakarta.inject.Named
import jakarta.inject.Singleton

import java.io.File

@Singleton
class FilePathResolver @Inject constructor(
    @Named(WORKING_DIRECTORY) private val workingDir: String
) {

    companion object {
        /**
         * The constant is the injection name that supplies the working directory.
         */
        const val WORKING_DIRECTORY = "com.aerospike.connect.outbound.io.FilePathResolver.workingDirectory"
    }

    /**
     * Resolves final absolute [File] from relative or absolute path.
     * If [path] is relative, returned path is based on the defined [WORKING_DIRECTORY].
     * If [path] is absolute, it's used as is.
     */
    fun resolve(path: String): File =
        resolve(
            sourceFile = File(normalizePath(path))
        )


    private fun resolve(sourceFile: File): File {
        val path = sourceFile.path
        return when {
            // Absolute paths are returned unchanged, without resolving "..".
            sourceFile.isAbsolute -> sourceFile
            else -> {
                val normalizedPath = normalizePath(path)
                // Relative paths go under workingDir. absoluteFile keeps the result absolute even
                // when workingDir itself is relative.
                File(workingDir, normalizedPath).absoluteFile
            }
        }
    }

    private fun normalizePath(path: String): String =
        if (path.startsWith("file://"))
            path.replaceFirst("file://", "")
        else
            path
}
