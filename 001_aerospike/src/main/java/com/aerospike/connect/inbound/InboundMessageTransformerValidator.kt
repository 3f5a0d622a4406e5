/*
 * Checks that a configured transformer class implements InboundMessageTransformer, and that the
 * type argument it declares on that interface fits the given message class.
 * validateInboundMessageTransform first checks the class, then getTypes reads that interface's
 * type arguments, then validateType tests the first one. Each failed check throws
 * InboundMessageTransformerException.
 */
package com.aerospike.connect.inbound

import com.aerospike.connect.inbound.exception.InboundMessageTransformerException
import com.aerospike.connect.inbound.model.InboundMessage
import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig
import com.aerospike.connect.logging.KLogger
import com.aerospike.connect.logging.KotlinLogging
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

class InboundMessageTransformerValidator {
    companion object {
        val skipRecordOperationLogger: KLogger = KotlinLogging.logger("skip-record")

        fun validateInboundMessageTransform(
            config: InboundMessageTransformerConfig,
            clazz: Class<*>,
        ) {
            val inboundClass = config.inboundMessageTransformerClass
            // A null transformer class stops here with a NullPointerException, before any type
            // checks.
            validateImplementation(inboundClass!!)

            // If the class declares no parameterized InboundMessageTransformer interface itself,
            // this yields the placeholder array, and its single entry then fails validateType.
            val typeParams = getTypes(inboundClass, InboundMessageTransformer::class.java)

            val typeParam = typeParams[0]
            validateType(clazz, typeParam)
        }

        // Fallback type arguments when no matching generic interface is found.
        private val DUMMY_ARRAY: Array<Type> = arrayOf(object : Type {})

        private fun validateImplementation(clazz: Class<out InboundMessageTransformer<*>>) {
            if (!InboundMessageTransformer::class.java.isAssignableFrom(clazz)) {
                throw InboundMessageTransformerException(
                    "$clazz is not the implementation of ${InboundMessageTransformer::class.java}",
                )
            }
        }

        private fun validateType(
            clazz: Class<*>,
            typeParam: Type,
        ) {
            // A plain Class argument passes when clazz is that class or a subtype. A parameterized
            // argument such as InboundMessage<K, V> passes because its raw type accepts
            // InboundMessage, and so does one whose raw type is a supertype of clazz. Type
            // variables, wildcards and the placeholder fall to false.
            val validType =
                when (typeParam) {
                    is Class<*> -> typeParam.isAssignableFrom(clazz)
                    is ParameterizedType -> {
                        isAssignableFrom(InboundMessage::class.java, typeParam) ||
                            isAssignableFrom(clazz, typeParam)
                    }
                    else -> false
                }
            if (!validType) {
                throwUnsupportedTypeException(typeParam)
            }
        }

        /**
         * True only when typeParam is parameterized and its raw type is clazz or a supertype of
         * it; every other kind of Type gives false.
         */
        fun isAssignableFrom(
            clazz: Class<*>,
            typeParam: Type,
        ): Boolean =
            if (typeParam is ParameterizedType) {
                val rawType = typeParam.rawType
                (rawType as Class<*>).isAssignableFrom(clazz)
            } else {
                false
            }

        fun getTypes(
            clazz: Class<*>,
            assignableFrom: Class<*>,
        ): Array<Type> {
            // genericInterfaces lists only the interfaces written on clazz itself, so an interface
            // implemented through a superclass is not found.
            val type =
                clazz.genericInterfaces
                    .filterIsInstance<ParameterizedType>()
                    .firstOrNull { isAssignableFrom(assignableFrom, it) }

            return type
                ?.actualTypeArguments
                ?: DUMMY_ARRAY
        }

        /**
         * Declared to return Nothing so that callers know control never continues past it.
         */
        fun throwUnsupportedTypeException(typeParam: Type): Nothing =
            throw InboundMessageTransformerException(
                "unsupported type $typeParam found for the InboundMessageTransformer",
            )
    }
}
