package com.aerospike.connect

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable

import mu.KotlinLogging

class Reflection {

    companion object {
        private val log = KotlinLogging.logger {}

        /**
         * Get ordered list of Type parameters matching [genericAncestor] for [clazz]
         */
        fun findActualTypeParameters(clazz: Class<*>, genericAncestor: Class<*>): List<Type> {
            // A non-generic ancestor has no type parameters to resolve.
            if (genericAncestor.typeParameters.isEmpty()) {
                throw IllegalArgumentException("genericAncestor is not a generic class/interface")
            }

            // A class that does not extend or implement genericAncestor yields an empty list
            // rather than null.
            return findActualTypeParameters(clazz, genericAncestor, emptyMap()) ?: emptyList()
        }

        /**
         * actualTypes maps each class to the known actual types of its own type parameters, in
         * declaration order. Interfaces are searched depth-first before the superclass, and the
         * first match wins; null means genericAncestor is not reachable. Example: for class B<T> :
         * Foo<T> and class C : B<Int>, searching C for Foo records B -> [Int], then at B resolves
         * T at index 0 to Int, giving [Int].
         */
        private fun findActualTypeParameters(
            clazz: Class<*>, genericAncestor: Class<*>, actualTypes: Map<Class<*>, List<Type>>
        ): List<Type>? {
            val genericInterfaces = clazz.genericInterfaces
            val parameterizedInterfaces = genericInterfaces.filterIsInstance<ParameterizedType>()

            // if [clazz] has [genericAncestor] as parameterized interface, match types and return
            parameterizedInterfaces.firstOrNull { it.rawType == genericAncestor }?.let {
                val clazzActualTypes = actualTypes[clazz] ?: emptyList()

                return matchActualTypes(clazz, clazzActualTypes, it.actualTypeArguments)
            }

            // Pass along all generic interface information
            val genericIfaceTypes = mutableMapOf<Class<*>, List<Type>>()
            parameterizedInterfaces.forEach {
                genericIfaceTypes[it.rawType as Class<*>] = toActualTypes(
                    clazz, actualTypes[clazz] ?: emptyList(), it.actualTypeArguments,
                )
            }

            // Remove any empty mappings; nothing is known about those
            val filteredIfaceTypes = genericIfaceTypes.filterValues { it.isNotEmpty() }

            // recursively search interfaces for [genericAncestor]
            genericInterfaces.forEach { type: Type ->
                val iface = if (type is ParameterizedType) type.rawType as Class<*> else type as Class<*>
                // With +, entries found here replace inherited entries for the same interface.
                findActualTypeParameters(iface, genericAncestor, actualTypes + filteredIfaceTypes)?.let { return it }
            }

            // If clazz has no parent, [genericAncestor] is not found
            clazz.superclass?.let { superclass ->
                if (superclass == genericAncestor) {
                    // The ancestor's arguments come from clazz's own generic superclass
                    // declaration.
                    val clazzActualTypes = actualTypes[clazz] ?: emptyList()
                    return matchActualTypes(
                        clazz,
                        clazzActualTypes,
                        (clazz.genericSuperclass as ParameterizedType).actualTypeArguments
                    )
                }

                // Find any generic type information for [superclass]
                val superActualTypes = mutableMapOf<Class<*>, List<Type>>()

                // Only a generic superclass gets an entry; a plain one has no parameters to carry
                // down.
                if (superclass.typeParameters.isNotEmpty()) {
                    val clazzActualTypes = actualTypes[clazz] ?: emptyList()
                    val superType = clazz.genericSuperclass as ParameterizedType
                    superActualTypes[superclass] = toActualTypes(
                        clazz,
                        clazzActualTypes,
                        superType.actualTypeArguments
                    )
                }

                // recursively check superclass
                return findActualTypeParameters(superclass, genericAncestor, actualTypes + superActualTypes)
            }

            // Never found [genericAncestor]
            return null
        }

        /**
         * Given a mapping of actual Types for [clazz] and generic typing [types],
         * returns actual Types mapped by generic name to [types]
         *
         * @param clazz The [types] will map to. This is the type that [clazzActualTypes] is actual types for
         * @param clazzActualTypes [clazz]'s actual types
         * @param types The generic Types to find the actual Types for
         */
        private fun matchActualTypes(
            clazz: Class<*>,
            clazzActualTypes: List<Type>,
            types: Array<Type>
        ): List<Type> {
            // Concrete arguments pass through; a type variable is resolved by name against clazz's
            // type parameters. Unlike toActualTypes, an unresolved variable throws, because this
            // builds the final result.
            return types.map {
                when (it) {
                    is Class<*>, is ParameterizedType -> it
                    is TypeVariable<*> -> {
                        var index = -1
                        clazz.typeParameters.forEachIndexed { i, tp ->
                            if (tp.name == it.name) {
                                index = i
                            }
                        }
                        if (index == -1 || index >= clazzActualTypes.size) {
                            throw Exception("Could not match Type argument $it in $types")
                        }
                        clazzActualTypes[index]
                    }
                    else -> throw Exception("unknown type argument $it")
                }
            }
        }

        /**
         * Given a mapping of actual Types for [clazz] and generic typing [types],
         * returns any actual Types mapped by generic name to [types]
         *
         * @param clazz The [types] will map to. This is the type that [clazzActualTypes] is actual types for
         * @param clazzActualTypes [clazz]'s actual types
         * @param types The generic Types to find the actual Types for
         */
        private fun toActualTypes(
            clazz: Class<*>,
            clazzActualTypes: List<Type>,
            types: Array<Type>
        ): List<Type> {
            // Unresolved type variables are dropped, not thrown, so intermediate levels tolerate
            // unknown arguments.
            return types.mapNotNull {
                when (it) {
                    is Class<*>, is ParameterizedType -> it
                    is TypeVariable<*> -> {
                        var index = -1
                        clazz.typeParameters.forEachIndexed { i, tv ->
                            if (tv.name == it.name) {
                                index = i
                            }
                        }
                        if (index in 0 until clazzActualTypes.size) {
                            clazzActualTypes[index]
                        } else {
                            null
                        }
                    }
                    else -> throw Exception("unknown type argument $it")
                }
            }
        }

        /**
         * A parent found directly as a parameterized interface is returned in its parameterized
         * form; a parent reached through the superclass chain or as a plain interface is returned
         * as the raw Class.
         */
        fun findParentType(clazz: Class<*>, parent: Class<*>): Type? {
            if (clazz == parent) {
                return clazz
            }

            clazz.genericInterfaces.forEach { type: Type ->
                // Short circuit for parameterized parents
                if (type is ParameterizedType && type.rawType == parent) {
                    return@findParentType type
                }

                val iface = when (type) {
                    is ParameterizedType -> type.rawType as Class<*>
                    is Class<*> -> type
                    else -> {
                        // Unknown interface type kinds are skipped with a warning instead of
                        // failing the search.
                        log.warn { "unknown interface type=$type for class=$clazz" }
                        return@forEach
                    }
                }

                findParentType(iface, parent)?.let { return it }
            }

            clazz.superclass?.let {
                // Once a superclass exists, its result, even null, is final.
                return findParentType(it, parent)
            }

            return null
        }
    }
}
