/*
 * Supplies class, method and parameter documentation, looked up by reflection objects and read
 * from JSON resources on the classpath. Each class's JSON is parsed once and kept in a
 * size-bounded Caffeine cache. Method lookups go from the declaring class's entry to its "methods"
 * object and then to the method name. A parameter's name and comment both come from that method's
 * "parameters" map, chosen by position. Missing resources, parse failures and absent keys give
 * empty maps or null results instead of exceptions.
 */
package com.aerospike.connect.apidoc

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache
import java.lang.reflect.Method

class ClassApiDocProvider {
    companion object {
        /**
         * Load "<package>/<classname>Kt.json" or "<package>/<classname>.json"
         * from the classpath resources.
         * The loaded resource is expected to look like this:
         * {
         *     "comment": "class comment",
         *     "methods": {
         *         "methodName": {
         *             "comment": "method comment",
         *             "parameters": {
         *                 "param1Name": "param 1 comment",
         *                 "param2Name": "param 2 comment",
         *             }
         *         }
         *     }
         * }
         */
        private fun loadClassDocs(
            objectMapper: ObjectMapper,
            clazz: Class<*>
        ): Map<String, Any> {
            // Example: class com.x.Foo gives the candidates com/x/FooKt.json and then
            // com/x/Foo.json.
            val canonicalName = clazz.canonicalName.replace('.', '/')
            val possibleResourceNames = listOf(
                "${canonicalName}Kt.json",
                "$canonicalName.json"
            )

            // Both candidates are opened because map is eager. firstOrNull keeps list order, so a
            // non-empty Kt file wins. If both are absent, empty or unparseable, the result is an
            // empty map.
            return possibleResourceNames
                .map { resourceName ->
                    javaClass.classLoader.getResourceAsStream(resourceName)?.use { inputStream ->
                        try {
                            objectMapper.readValue(
                                inputStream,
                                Map::class.java
                            ) as Map<String, Any>
                        } catch (e: Exception) {
                            // A resource that fails to parse counts as absent, so the next
                            // candidate can still be used.
                            null
                        }
                    }
                }
                .firstOrNull { it?.isNotEmpty() ?: false }
                ?: mapOf()
        }
    }

    private val objectMapper = ObjectMapper()

    /**
     * Entries load lazily on the first get for a class. At most 10000 classes are kept.
     */
    private val classApiDocCache: LoadingCache<Class<*>, Map<String, Any>> = Caffeine
        .newBuilder()
        .maximumSize(10000)
        .build { klass ->
            loadClassDocs(objectMapper, klass)
        }

    /**
     * Overloaded methods share a name, so they get the same entry. A failed cast, such as
     * "methods" not being a JSON object, is caught and gives an empty map.
     */
    private fun getMethodDocs(method: Method): Map<String, Any> {
        return try {
            @Suppress("UNCHECKED_CAST")
            (
                (
                    classApiDocCache.get(method.declaringClass) as Map<String, Any>?
                    )?.get("methods")
                    as Map<String, Any>?
            )
                ?.get(method.name) as Map<String, Any>? ?: emptyMap()
        } catch (e: Exception) {
            e.printStackTrace()
            emptyMap()
        }
    }

    fun getClassComment(clazz: Class<*>): String? = (classApiDocCache.get(clazz) as Map<String, Any>?)?.get("comment")?.toString()

    fun getMethodComment(method: Method): String? = getMethodDocs(method)["comment"]?.toString()

    private fun getParameterEntry(
        method: Method,
        parameterIndex: Int
    ): Pair<String, String>? {
        @Suppress("UNCHECKED_CAST")
        val parametersMap = getMethodDocs(method)["parameters"] as Map<String, String>? ?: emptyMap()

        // Position follows the map's iteration order, which for Jackson's default LinkedHashMap is
        // document order. Example: with {"a":"x","b":"y"}, index 1 gives ("b","y"). An index past
        // the end leaves result null.
        var i = 0
        var result: Pair<String, String>? = null
        parametersMap.forEach { t, u ->
            if (i == parameterIndex) {
                result = Pair(t, u)
            }
            i += 1
        }
        return result
    }

    fun getParameterComment(
        method: Method,
        parameterIndex: Int
    ): String? = getParameterEntry(method, parameterIndex)?.second

    /**
     * The name comes from the JSON key, not from the reflected parameter.
     */
    fun getParameterName(
        method: Method,
        parameterIndex: Int
    ): String? = getParameterEntry(method, parameterIndex)?.first
}
