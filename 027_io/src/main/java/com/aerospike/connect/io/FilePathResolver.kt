package com.aerospike.connect.io

import java.io.File
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton

@Singleton
class FilePathResolver @Inject constructor(
    @Named(WORKING_DIRECTORY) private val workingDir: String
) {
    companion object {
        const val WORKING_DIRECTORY = "com.aerospike.connect.outbound.io.FilePathResolver.workingDirectory"
    }

    fun resolve(path: String): File {
        return resolve(File(path))
    }

    /**
     * @param sourceFile path to a file, can be relative to the "working directory"
     * @return an absolute path for the provided source File. If the source file is already an absolute path, it is returned.
     * If it is relative to the "working directory," get an appropriate absolute path for it.
     */
    private fun resolve(sourceFile: File): File {
        return if (!sourceFile.isAbsolute) {
            // Relative paths are joined to workingDir; if workingDir is itself relative,
            // absoluteFile resolves it against the process's current directory.
            File(workingDir, sourceFile.path).absoluteFile
        } else {
            // Absolute paths are returned as given; workingDir is ignored.
            sourceFile
        }
    }
}
