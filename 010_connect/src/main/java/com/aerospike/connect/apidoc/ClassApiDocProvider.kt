/*
 * Loads JSON documentation resources from the classpath for a class and answers lookups of class,
 * method and parameter comments from them. A Caffeine loading cache keyed by Class holds each
 * parsed map, so a class's resource is read again only after eviction. Method lookups go through
 * getMethodDocs, which reads the "methods" map. Parameter lookups pick an entry by its position in
 * that method's "parameters" map.
 */
package com.aerospike.connect.apidoc

import com.fasterxml.jackson.databind.ObjectMapper
import com.github.benmanes.caffeine.cache.Caffeine
import com.github.benmanes.caffeine.cache.LoadingCache
import java.lang.reflect.Method

class ClassApiDocProvider {
    private val classApiDocCache: LoadingCache<Class<*>, Map<String, Any?>> = run {
        val objectMapper = ObjectMapper()
        Caffeine.newBuilder()
            .maximumSize(10_000L)
            .build { clazz: Class<*> ->
                val canonicalName = clazz.canonicalName
                // A canonical name such as "a.b.C" becomes the resource path "a/b/C".
                val resourcePrefix = canonicalName.replace('.', '/')

                // The Kotlin facade name ("a/b/CKt.json") is tried before "a/b/C.json". The first
                // non-empty parsed map wins; otherwise an empty map is cached.
                listOf("${resourcePrefix}Kt.json", "${resourcePrefix}.json")
                    .map { name ->
                        javaClass.classLoader.getResourceAsStream(name)?.use {
                            try {
                                // An unparseable resource becomes null, so the next candidate name
                                // is used.
                                objectMapper.readValue(it, Map::class.java) as Map<String, Any>
                            } catch (e: Exception) {
                                null
                            }
                        }
                    }
                    .firstOrNull { it.isNullOrEmpty().not() } ?: mapOf()
            }
    }

    private fun getMethodDocs(method: Method): Map<String, Any> {
        return try {
            @Suppress("UNCHECKED_CAST")
            ((classApiDocCache.get(method.declaringClass)?.get("methods") ?: mapOf<String, Map<String, Any>>())
                    as Map<String, Map<String, Any>>)[method.name] ?: emptyMap()
        } catch (e: Exception) {
            e.printStackTrace()
            emptyMap()
        }
    }

    /**
     * This is null when the class has no resource or its map has no "comment" key.
     */
    fun getClassComment(clazz: Class<*>) = classApiDocCache.get(clazz)?.get("comment")?.toString()

    fun getMethodComment(method: Method): String? =
        getMethodDocs(method)["comment"]?.toString()

    private fun getParameterEntry(method: Method, parameterIndex: Int): Pair<String, String>? {
        @Suppress("UNCHECKED_CAST")
        val parameters = getMethodDocs(method)["parameters"] as Map<String, String>? ?: mapOf()
        // Entries are counted in the map's iteration order until the count reaches parameterIndex;
        // index 1 returns the second entry. A negative index, or one past the last entry, returns
        // null.
        var index = 0
        parameters.forEach { (name, comment) ->
            if (index == parameterIndex) {
                return Pair(name, comment)
            }else {
                index++
            }
        }
        return null
    }

    fun getParameterComment(method: Method, parameterIndex: Int): String? =
        getParameterEntry(method, parameterIndex)?.second

    fun getParameterName(method: Method, parameterIndex: Int): String? =
        getParameterEntry(method, parameterIndex)?.first

}
