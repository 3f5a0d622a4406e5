/*
 * Checks at setup time that a configured InboundMessageTransformer class really implements the
 * interface and that its type argument can accept the given message class. The public check reads
 * the class from the config, reads the type argument from the interface the class declares, and
 * then matches that argument against the message class. The companion object also holds a shared
 * logger named "skip-record".
 */
package com.aerospike.connect.inbound

import com.aerospike.connect.inbound.exception.InboundMessageTransformerException
import com.aerospike.connect.inbound.model.InboundMessage
import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import mu.KLogger
import mu.KotlinLogging

class InboundMessageTransformerValidator {
    companion object {
        /**
         * Holds one Type that is neither a Class nor a ParameterizedType. When getTypes finds no
         * match, index 0 still exists and validateType falls to its else branch, which throws.
         */
        private val DUMMY_ARRAY = arrayOf<Type>(object : Type {})
        // Dedicated "skip-record" logger for skipped record operations.
        val skipRecordOperationLogger: KLogger = KotlinLogging.logger("skip-record")

        /**
         * This function will make sure that the configured [InboundMessageTransformer] implementation is
         * parameterised with a type compatible with [clazz]. Otherwise it will throw an exception.
         */
        fun validateInboundMessageTransform(
            config: InboundMessageTransformerConfig,
            clazz: Class<*>
        ) {
            // The `!!` throws if the config names no transformer class.
            val inboundClass = config.inboundMessageTransformerClass!!
            validateImplementation(inboundClass)
            // Only interfaces declared directly on the class are searched. A class that gets the
            // interface through a superclass gets DUMMY_ARRAY back and is rejected.
            val typeParams = getTypes(inboundClass, InboundMessageTransformer::class.java)
            validateType(clazz, typeParams[0])
        }

        private fun validateImplementation(clazz: Class<out InboundMessageTransformer<*>>) {
            if (!InboundMessageTransformer::class.java.isAssignableFrom(clazz)) {
                throw InboundMessageTransformerException("$clazz is not the implementation of ${InboundMessageTransformer::class.java}")
            }
        }

        /**
         * For a plain class argument such as Any, any clazz passes. For a parameterized argument
         * such as InboundMessage<K, M>, its raw type must be a supertype of InboundMessage or of
         * clazz. Wildcards and type variables always fail.
         */
        private fun validateType(clazz: Class<*>, typeParam: Type) {
            val validType = when (typeParam) {
                is Class<*> -> typeParam.isAssignableFrom(clazz)

                is ParameterizedType -> isAssignableFrom(
                    InboundMessage::class.java,
                    typeParam
                ) || isAssignableFrom(clazz, typeParam)

                else -> false
            }
            if (!validType) {
                throwUnsupportedTypeException(typeParam)
            }
        }

        /**
         * Tests whether the raw type of a parameterized typeParam is clazz or a supertype of it.
         * For any other kind of Type it returns false.
         */
        fun isAssignableFrom(
            clazz: Class<*>,
            typeParam: Type
        ): Boolean {
            return when (typeParam) {
                is ParameterizedType -> (typeParam.rawType as Class<*>).isAssignableFrom(clazz)
                else -> false
            }
        }


        /**
         * Takes the type arguments of the first directly implemented parameterized interface whose
         * raw type is assignableFrom or a supertype of it.
         */
        fun getTypes(clazz: Class<*>, assignableFrom: Class<*>): Array<Type> {
            return clazz.genericInterfaces
                .filterIsInstance<ParameterizedType>()
                .find { isAssignableFrom(assignableFrom, it) }
                ?.actualTypeArguments ?: DUMMY_ARRAY
        }

        /**
         * The Nothing return type lets callers use this where a value is expected.
         */
        fun throwUnsupportedTypeException(typeParam: Type): Nothing {
            throw InboundMessageTransformerException("unsupported type $typeParam found for the InboundMessageTransformer")
        }

    }
}
