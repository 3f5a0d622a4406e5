/*
 * Uses Java reflection to find the concrete type arguments that a class supplies to a generic
 * ancestor, whether that ancestor is an interface or a superclass. A private recursive search
 * walks a class's interfaces first and then its superclass. Along the way it carries a map from
 * each visited generic class to the actual types known for its type parameters, so type variables
 * declared further up can be replaced by the arguments given lower down. matchActualTypes resolves
 * the arguments once the ancestor is reached, while toActualTypes builds the map entries passed
 * upward. findParentType separately returns the generic type through which a class reaches a given
 * parent.
 */
package com.aerospike.connect

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import com.aerospike.connect.logging.KotlinLogging

class Reflection {

   companion object {
      private val log = KotlinLogging.logger {}

      fun findActualTypeParameters(
         clazz: Class<*>,
         genericAncestor: Class<*>
      ): List<Type> {
         // The argument must declare type parameters. If clazz never reaches the ancestor, the
         // public call returns an empty list rather than null.
         val typeParameters = genericAncestor.typeParameters
         if (typeParameters.isEmpty()) {
            throw IllegalArgumentException("genericAncestor is not a generic class/interface")
         }
         return findActualTypeParameters(clazz, genericAncestor, emptyMap()) ?: emptyList()
      }

      private fun findActualTypeParameters(
         clazz: Class<*>,
         genericAncestor: Class<*>,
         actualTypes: Map<Class<*>, List<Type>>
      ): List<Type>? {
         // check interfaces
         clazz.genericInterfaces.filterIsInstance<ParameterizedType>().find { it.rawType == genericAncestor }
            ?.let { pt ->
               return matchActualTypes(clazz, actualTypes[clazz] ?: emptyList(), pt.actualTypeArguments)
            }

         // Example: with class A : B<String> and interface B<T> : C<T>, a search for C from A
         // stores B -> [String]. Recursing into B then finds C<T>, and T, as parameter 0 of B,
         // resolves to String.
         val types = clazz.genericInterfaces.filterIsInstance<ParameterizedType>()
            .associate {
               (it.rawType as Class<*>) to toActualTypes(clazz, actualTypes[clazz] ?: emptyList(), it.actualTypeArguments)
            }
            .filterValues { it.isNotEmpty() }

         // Each interface is searched depth-first, and the first non-null result wins. A plain,
         // non-parameterized interface is recursed into as its raw Class.
         clazz.genericInterfaces.forEach {
            findActualTypeParameters(
               when (it) {
                  is ParameterizedType -> it.rawType as Class<*>
                  else -> it as Class<*>
               },
               genericAncestor,
               actualTypes + types
            )?.let { return it }
         }

         // Interfaces and Object have no superclass, so the search ends here for them.
         if (clazz.superclass == null) {
            return null
         }

         // The cast relies on the public entry's check that genericAncestor is generic, so this
         // superclass reference carries type arguments.
         if (clazz.superclass == genericAncestor) {
            return matchActualTypes(
               clazz, actualTypes[clazz] ?: emptyList(), (clazz.genericSuperclass as ParameterizedType).actualTypeArguments
            )
         }

         val superClassTypes = mutableMapOf<Class<*>, List<Type>>()
         // Only a generic superclass gets a map entry, because a non-generic one has no type
         // variables to resolve.
         if (clazz.superclass.typeParameters.isNotEmpty()) { // might contain type variables that need matching
            superClassTypes[clazz.superclass] = toActualTypes(
               clazz, actualTypes[clazz] ?: emptyList(), (clazz.genericSuperclass as ParameterizedType).actualTypeArguments
            )
         }
         findActualTypeParameters(clazz.superclass, genericAncestor, actualTypes + superClassTypes)?.let { return it }

         return null
      }

      private fun matchActualTypes(
         clazz: Class<*>,
         clazzActualTypes: List<Type>,
         types: Array<Type>
      ): List<Type> {
         return types.map { t ->
            when (t) {
               is Class<*> -> t
               is ParameterizedType -> t
               is TypeVariable<*> -> {
                  var i = -1
                  // The index comes from matching the variable's name against clazz's own type
                  // parameters. Names are unique within a class, so at most one index matches.
                  clazz.typeParameters.forEachIndexed { idx, tv -> if (tv.name == t.name) i = idx }
                  // A variable with no position, or no known actual type at that position, cannot
                  // be resolved, and it aborts with a plain Exception.
                  if (i == -1 || i >= clazzActualTypes.size) {
                     throw Exception("Could not match Type argument $t in $types")
                  }
                  clazzActualTypes[i]
               }
               else -> throw Exception("unknown type argument $t")
            }
         }
      }

      private fun toActualTypes(
         clazz: Class<*>,
         clazzActualTypes: List<Type>,
         types: Array<Type>
      ): List<Type> {
         val typeParameters = ArrayList<Type>()
         types.forEach { t ->
            val type = when (t) {
               is Class<*> -> {
                  t
               }
               is ParameterizedType -> {
                  t
               }
               is TypeVariable<*> -> {
                  var i = -1
                  clazz.typeParameters.forEachIndexed { idx, tv -> if (tv.name == t.name) i = idx }
                  // Unlike matchActualTypes, an unresolvable variable is simply left out of the
                  // result instead of causing an error.
                  if (i < 0 || clazzActualTypes.size <= i) { // could not match
                     null
                  } else {
                     clazzActualTypes[i]
                  }
               }
               else -> {
                  throw Exception("unknown type argument $t")
               }
            }
            type?.let { typeParameters.add(it) }
         }
         return typeParameters
      }

      // find ParameterizedType of interface first, from interface we can find actual TypeArguments
      fun findParentType(clazz: Class<*>, parent: Class<*>): Type? {
         if (clazz == parent) {
            // When the parent is reached as a class rather than through a parameterized interface,
            // the raw Class is returned, not a ParameterizedType.
            return clazz
         }
         clazz.genericInterfaces.forEach { ty ->
            if (ty is ParameterizedType && ty.rawType == parent) {
               return ty
            } else {
               val c = when (ty) {
                  is ParameterizedType -> {
                     ty.rawType as Class<*>
                  }
                  is Class<*> -> {
                     ty
                  }
                  else -> {
                     // Any other Type kind is logged and skipped, and the loop moves on to the
                     // next interface.
                     log.warn { "unknown interface type=$ty for class=$clazz" }
                     return@forEach
                  }
               }
               val type = findParentType(c, parent)
               if (type != null) {
                  return type
               }
            }
         }
         return if (clazz.superclass == null) {
            null
         } else {
            // The superclass is searched only after every interface branch has returned nothing.
            findParentType(clazz.superclass, parent)
         }
      }
   }
}
