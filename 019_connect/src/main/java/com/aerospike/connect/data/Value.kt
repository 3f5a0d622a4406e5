/*
 * Wraps strings, integers, doubles, byte blobs, GeoJSON text, lists and maps behind one
 * Serializable Value interface, where each nested class holds one payload and reports a
 * ParticleType. Callers build values through the companion factory overloads and read them back
 * through the as* accessors. Each accessor throws a RuntimeException by default, and each class
 * overrides only the accessor matching its payload. Equality and hashing compare payload contents
 * rather than identity.
 */
package com.aerospike.connect.data

import java.io.Serializable
import java.util.Arrays

/**
 * The default getters build their message from the runtime class's simple name, so reading
 * asString on a LongValue fails with "Cannot convert LongValue to string".
 */
interface Value : Serializable {

    val asString: String
        get() = throw RuntimeException(String.format("Cannot convert %s to string", javaClass.simpleName))

    val asInteger: Long
        get() = throw RuntimeException(String.format("Cannot convert %s to integer", javaClass.simpleName))

    val asDouble: Double
        get() = throw RuntimeException(String.format("Cannot convert %s to float", javaClass.simpleName))

    val asBlob: ByteArray
        get() = throw RuntimeException(String.format("Cannot convert %s to blob", javaClass.simpleName))

    /**
     * Has no default, so every implementation must supply it; a caller can check it to know which
     * accessor will succeed.
     */
    val type: ParticleType

    val asGeoJSONString: String
        get() = throw RuntimeException(String.format("Cannot convert %s to list", javaClass.simpleName))

    val asList: List<*>
        get() = throw RuntimeException(String.format("Cannot convert %s to list", javaClass.simpleName))

    val asMap: Map<*, *>
        get() = throw RuntimeException(String.format("Cannot convert %s to map", javaClass.simpleName))

    class StringValue(private val stringVal: String) : Value, Serializable {

        override val asString: String
            get() = stringVal

        override fun toString(): String {
            return stringVal
        }

        override fun equals(other: Any?): Boolean {
            // The javaClass comparison rejects every other class before the cast, so the cast
            // cannot throw.
            return (other != null) && (javaClass == other.javaClass) && stringVal == (other as StringValue).stringVal
        }

        override fun hashCode(): Int {
            return stringVal.hashCode()
        }

        companion object {

            /**
             * Java serialization checks this value when reading a stream and rejects a StringValue
             * written with a different one.
             */
            private const val serialVersionUID = 3800440599835644001L
        }

        override val type: ParticleType
            get() = ParticleType.STRING
    }

    class LongValue(private val intValue: Long) : Value, Serializable {

        override val asInteger: Long
            get() = intValue

        override fun toString(): String {
            return intValue.toString()
        }

        override fun equals(other: Any?): Boolean {
            return (other != null) && (javaClass == other.javaClass) && intValue == (other as LongValue).intValue
        }

        override fun hashCode(): Int {
            // Folds the high 32 bits into the low 32 before truncating to Int, so both halves
            // count; for 1L shl 32 the xor gives (1L shl 32) xor 1, which truncates to 1.
            return (intValue xor (intValue ushr 32)).toInt()
        }

        companion object {

            private const val serialVersionUID = -4111109753414011853L
        }

        override val type: ParticleType
            get() = ParticleType.INTEGER
    }

    class DoubleValue(private val doubleValue: Double) : Value, Serializable {

        override val asDouble: Double
            get() = doubleValue

        override fun toString(): String {
            return doubleValue.toString()
        }

        override fun equals(other: Any?): Boolean {
            return (other != null) && (javaClass == other.javaClass) && doubleValue == (other as DoubleValue).doubleValue
        }

        override fun hashCode(): Int {
            // Hashes the IEEE bit pattern with the same fold as LongValue, since a Double has no
            // integral form to fold directly.
            val bits = java.lang.Double.doubleToLongBits(doubleValue)
            return (bits xor (bits ushr 32)).toInt()
        }

        companion object {

            private const val serialVersionUID = -6063858433470131795L
        }

        override val type: ParticleType
            get() = ParticleType.DOUBLE
    }

    /**
     * The type comes from the caller, so one class can carry bytes tagged as a type other than
     * BLOB.
     */
    class BlobValue(value: ByteArray, override val type: ParticleType) : Value,
        Serializable {
        /**
         * The array is kept as given, not copied, so later writes to the caller's array show
         * through asBlob and equality.
         */
        private val blobValue: ByteArray = value

        /**
         * Lets callers omit the type, which then defaults to BLOB.
         */
        constructor(value: ByteArray) : this(value, ParticleType.BLOB) {}

        override val asBlob: ByteArray
            get() = blobValue

        override fun toString(): String {
            return blobValue.toString()
        }

        override fun equals(other: Any?): Boolean {
            return if (other == null) {
                false
            } else if (this === other) {
                true
            } else if (other is BlobValue) {
                // Needs both identical bytes and the same type; the same bytes tagged with two
                // different types are unequal.
                Arrays.equals(blobValue, other.blobValue) && type == other.type
            } else {
                false
            }
        }

        override fun hashCode(): Int {
            // Uses the bytes only; this still keeps the hash contract, because equal values always
            // have equal bytes.
            return Arrays.hashCode(blobValue)
        }

        companion object {

            private const val serialVersionUID = -8522067308119191531L
        }
    }

    class GeoJSONValue(private val geoJSONString: String) : Value, Serializable {
        override val asGeoJSONString: String
            get() = geoJSONString

        override fun toString(): String {
            return geoJSONString
        }

        override fun equals(other: Any?): Boolean {
            return (other != null) && (javaClass == other.javaClass) &&
                    geoJSONString == (other as GeoJSONValue).geoJSONString
        }

        override fun hashCode(): Int {
            return geoJSONString.hashCode()
        }

        companion object {
            private const val serialVersionUID = -6653732665770221328L
        }

        override val type: ParticleType
            get() = ParticleType.GEOJSON
    }

    /**
     * The order is only carried along for callers; equals and hashCode compare only the list
     * contents.
     */
    class ListValue(private val listValue: List<*>, val order: ListOrder) : Value, Serializable {
        override val asList: List<*>
            get() = listValue

        override fun toString(): String {
            return listValue.toString()
        }

        override fun equals(other: Any?): Boolean {
            return (other != null) && (javaClass == other.javaClass) && listValue == (other as ListValue).listValue
        }

        override fun hashCode(): Int {
            return listValue.hashCode()
        }

        companion object {
            private const val serialVersionUID = -9131902566439717116L
        }

        override val type: ParticleType
            get() = ParticleType.LIST
    }

    /**
     * As with ListValue, equals and hashCode ignore the order and compare only the map contents.
     */
    class MapValue(private val mapValue: Map<*, *>, val order: MapOrder) : Value, Serializable {
        override val asMap: Map<*, *>
            get() = mapValue

        override fun toString(): String {
            return mapValue.toString()
        }

        override fun equals(other: Any?): Boolean {
            return (other != null) && (javaClass == other.javaClass) && mapValue == (other as MapValue).mapValue
        }

        override fun hashCode(): Int {
            return mapValue.hashCode()
        }

        companion object {
            private const val serialVersionUID = 2778851241513400471L
        }

        override val type: ParticleType
            get() = ParticleType.MAP
    }

    /**
     * Each factory wraps its argument in the matching class; the overloads without an order use
     * UNORDERED, and from(ByteArray) tags the bytes as BLOB.
     */
    companion object {
        fun from(value: String): Value {
            return StringValue(value)
        }

        fun from(value: ByteArray): Value {
            return BlobValue(value, ParticleType.BLOB)
        }

        fun from(value: ByteArray, type: ParticleType): Value {
            return BlobValue(value, type)
        }

        fun from(value: Long): Value {
            return LongValue(value)
        }

        fun from(value: Double): Value {
            return DoubleValue(value)
        }

        /**
         * Has its own name because from(String) already produces a StringValue, and both take the
         * same argument type.
         */
        fun fromGeoJSON(value: String): Value {
            return GeoJSONValue(value)
        }

        fun from(value: List<*>, order: ListOrder): Value {
            return ListValue(value, order)
        }

        fun from(value: List<*>): Value {
            return ListValue(value, ListOrder.UNORDERED)
        }

        fun from(value: Map<*, *>, order: MapOrder): Value {
            return MapValue(value, order)
        }

        fun from(value: Map<*, *>): Value {
            return MapValue(value, MapOrder.UNORDERED)
        }
    }
}
