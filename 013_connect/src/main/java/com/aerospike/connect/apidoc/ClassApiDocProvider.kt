package com.aerospike.connect.apidoc

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.benmanes.caffeine.cache.CacheLoader
import com.github.benmanes.caffeine.cache.Caffeine
import java.lang.reflect.Method

/**
 * This class provides access to optional generated API documentation at the class and method levels,
 * if available in json format.
 *
 * This class uses a best-effort approach, meaning it returns null if the json file is missing,
 * corrupt or lacks comments.
 *
 * The data structure of the json files is as follows:
 * ```
 * {
 *   "comment": "class level comment",
 *   "methods": {
 *     "methodName1": {
 *       "comment": "comment 1",
 *       "parameters": {
 *         "name1": "comment 1",
 *         "name2": "comment 2"
 *       }
 *     },
 *     "methodName2": { ... }
 *   }
 * }
 * ```
 * Comments can be `null` if they were missing in the original code. Code omissions may also occur.
 * It is the developers' responsibility to handle any gracefully.
 */
class ClassApiDocProvider {
    private val objectMapper = ObjectMapper()

    /**
     * The API docs provider caches the content of the api docs json files per class to save time
     * querying the json files for each annotation.
     */
    private val classApiDocCache = Caffeine.newBuilder()
        .maximumSize(10000L)
        .build(CacheLoader<Class<*>, Map<String, Any>?> { clazz ->
            val canonicalName = clazz.canonicalName
            // Nested classes keep '.' in canonicalName, so they resolve to a path segment per
            // enclosing class, e.g. a.b.Outer.Inner -> a/b/Outer/Inner.
            val resourcePrefix = canonicalName.replace('.', '/')
            // The Kotlin name is tried before the Java name; the first readable, non-empty map
            // wins.
            val names = listOf(
                "$resourcePrefix${KOTLIN_FILE_JSON_SUFFIX}",
                "$resourcePrefix${JAVA_FILE_JSON_SUFFIX}"
            )
            // A missing resource gives null, and an unparseable one gives null because the parse
            // exception is swallowed.
            val maps = names.map { name ->
                javaClass.classLoader.getResourceAsStream(name)?.use {
                    try {
                        objectMapper.readValue(it, Map::class.java) as Map<String, Any>
                    } catch (e: Exception) {
                        null
                    }
                }
            }
            // When nothing is found, an empty map is cached, so a class without docs is not looked
            // up again while its entry stays cached.
            maps.firstOrNull { !it.isNullOrEmpty() } ?: emptyMap()
        })

    private fun getMethodDocs(method: Method) =
        try {
            // Entries are keyed by method name only, so overloads share one entry. A wrongly
            // shaped "methods" value fails the cast, is printed, and yields an empty map.
            val methodsDoc = classApiDocCache.get(method.declaringClass)
                ?.get(JSON_METHODS) ?: emptyMap<String, Any>()
            (methodsDoc as Map<String, Map<String, Any>>)[method.name] ?: emptyMap<String, Any>()
        } catch (e: Exception) {
            e.printStackTrace()
            emptyMap<String, Any>()
        }

    /**
     * Null when there is no doc file or no "comment" key.
     */
    fun getClassComment(clazz: Class<*>) =
        classApiDocCache.get(clazz)?.get(JSON_COMMENT)?.toString()

    fun getMethodComment(method: Method) =
        getMethodDocs(method)[JSON_COMMENT]?.toString()

    /**
     * Returns the parameter entry in the method map by index.
     * @param method The method to search.
     * @param parameterIndex The index of the parameter.
     * @return A [Pair] containing the parameter name as the first element
     * and the parameter comment as the second, or null if not found.
     */
    private fun getParameterEntry(
        method: Method,
        parameterIndex: Int
    ): Pair<String, String>? {
        val parametersMap = (getMethodDocs(method)[JSON_PARAMETERS] ?: emptyMap<String, String>())
            as Map<String, String>
        // Parameters are matched by position in the map's iteration order, which for Jackson's
        // default map is document order. An index below zero or past the end returns null.
        var index = 0
        var result: Pair<String, String>? = null
        parametersMap.forEach { key, value ->
            if (index == parameterIndex) {
                result = key to value
            }
            index++
        }
        return result
    }

    /**
     * Returns the parameter comment by index, or null if the parameter comment cannot be found.
     * This method searches for the parameter in the class documentation.
     */
    fun getParameterComment(method: Method, parameterIndex: Int) =
        getParameterEntry(method, parameterIndex)?.second

    /**
     * Returns the parameter name by index, or null if the method/parameter name cannot be found.
     * This method searches for the method in the class documentation.
     */
    fun getParameterName(method: Method, parameterIndex: Int): String? =
        getParameterEntry(method, parameterIndex)?.first

    companion object {
        private const val JAVA_FILE_JSON_SUFFIX = ".json"
        private const val KOTLIN_FILE_JSON_SUFFIX = "Kt.json"
        private const val JSON_METHODS = "methods"
        private const val JSON_COMMENT = "comment"
        private const val JSON_PARAMETERS = "parameters"
    }
}
