package com.aerospike.connect.data

import com.aerospike.connect.outbound.ParticleType
import java.io.Serializable
import lombok.Generated

/**
 * This class should be obtained by using one of the [from] Factory methods.
 */
sealed interface Value : Serializable {
    class StringValue : Value, Serializable {
        private val stringVal: String

        constructor(stringVal: String) {
            this.stringVal = stringVal
        }

        override val type: ParticleType
            get() = ParticleType.STRING
        override val asString: String
            get() = stringVal

        override fun toString(): String {
            return stringVal
        }

        @Generated
        override fun equals(other: Any?): Boolean {
            return other != null && javaClass == other.javaClass && stringVal == (other as StringValue).stringVal
        }

        @Generated
        override fun hashCode(): Int {
            return stringVal.hashCode()
        }

        companion object {
            private const val serialVersionUID = 3800440599835644001L
        }
    }

    class LongValue : Value, Serializable {
        private val intValue: Long

        constructor(intValue: Long) {
            this.intValue = intValue
        }

        override val asInteger: Long
            get() = intValue

        override val type: ParticleType
            get() = ParticleType.INTEGER

        override fun toString(): String {
            return java.lang.Long.toString(intValue)
        }

        @Generated
        override fun equals(other: Any?): Boolean {
            return other != null && javaClass == other.javaClass && intValue == (other as LongValue).intValue
        }

        @Generated
        override fun hashCode(): Int {
            return (intValue xor (intValue ushr 32)).toInt()
        }

        companion object {
            private const val serialVersionUID = -4111109753414011853L
        }
    }

    class DoubleValue : Value, Serializable {
        private val doubleValue: Double

        constructor(doubleValue: Double) {
            this.doubleValue = doubleValue
        }

        override val asDouble: Double
            get() = doubleValue

        override val type: ParticleType
            get() = ParticleType.DOUBLE

        override fun toString(): String {
            return java.lang.Double.toString(doubleValue)
        }

        @Generated
        override fun equals(other: Any?): Boolean {
            return other != null && javaClass == other.javaClass && doubleValue == (other as DoubleValue).doubleValue
        }

        @Generated
        override fun hashCode(): Int {
            val bits = java.lang.Double.doubleToLongBits(doubleValue)
            return (bits xor (bits ushr 32)).toInt()
        }

        companion object {
            private const val serialVersionUID = -6063858433470131795L
        }
    }

    class BlobValue : Value, Serializable {
        private val blobValue: ByteArray
        override val type: ParticleType

        constructor(value: ByteArray) {
            blobValue = value
            type = ParticleType.BLOB
        }

        constructor(value: ByteArray, type: ParticleType) {
            blobValue = value
            this.type = type
        }

        override val asBlob: ByteArray
            get() = blobValue

        override fun toString(): String {
            return blobValue.toString() // Is this really a good idea?
        }

        @Generated
        override fun equals(other: Any?): Boolean {
            if (other == null) {
                return false
            }
            if (this === other) {
                return true
            }

            if (other is BlobValue) {
                return blobValue.contentEquals(other.blobValue) && type == other.type
            }
            return false
        }

        @Generated
        override fun hashCode(): Int {
            return blobValue.contentHashCode()
        }

        companion object {
            private const val serialVersionUID = -8522067308119191531L
        }
    }

    class GeoJSONValue : Value, Serializable {
        private val geoJSONString: String

        constructor(geoJSONString: String) {
            this.geoJSONString = geoJSONString
        }

        override val type: ParticleType
            get() = ParticleType.GEOJSON

        override val asGeoJSONString: String
            get() = geoJSONString

        override fun toString(): String {
            return geoJSONString
        }

        @Generated
        override fun equals(other: Any?): Boolean {
            return other != null && javaClass == other.javaClass && geoJSONString == (other as GeoJSONValue).geoJSONString
        }

        @Generated
        override fun hashCode(): Int {
            return geoJSONString.hashCode()
        }

        companion object {
            private const val serialVersionUID = -6653732665770221328L
        }
    }

    class ListValue(private val listValue: List<*>, val order: ListOrder) : Value, Serializable {
        override val type: ParticleType
            get() = ParticleType.LIST

        override val asList: List<*>
            get() = listValue

        override fun toString(): String {
            return listValue.toString()
        }

        @Generated
        override fun equals(other: Any?): Boolean {
            return other != null && javaClass == other.javaClass && listValue == (other as ListValue).listValue
        }

        @Generated
        override fun hashCode(): Int {
            return listValue.hashCode()
        }

        companion object {
            private const val serialVersionUID = -9131902566439717116L
        }
    }

    class MapValue(private val mapValue: Map<*, *>, val order: MapOrder) : Value, Serializable {
        override val type: ParticleType
            get() = ParticleType.MAP

        override val asMap: Map<*, *>
            get() = mapValue

        override fun toString(): String {
            return mapValue.toString()
        }

        @Generated
        override fun equals(other: Any?): Boolean {
            return other != null && javaClass == other.javaClass && mapValue == (other as MapValue).mapValue
        }

        @Generated
        override fun hashCode(): Int {
            return mapValue.hashCode()
        }

        companion object {
            private const val serialVersionUID = 2778851241513400471L
        }
    }

    val type: ParticleType

    val asString: String
        get() = throw RuntimeException(
            String.format(
                "Cannot convert %s to string",
                javaClass.simpleName
            )
        )

    val asInteger: Long
        get() = throw RuntimeException(
            String.format(
                "Cannot convert %s to integer",
                javaClass.simpleName
            )
        )

    val asDouble: Double
        get() = throw RuntimeException(
            String.format(
                "Cannot convert %s to float",
                javaClass.simpleName
            )
        )

    val asBlob: ByteArray
        get() = throw RuntimeException(
            String.format(
                "Cannot convert %s to blob",
                javaClass.simpleName
            )
        )

    val asGeoJSONString: String
        get() = throw RuntimeException(
            String.format(
                "Cannot convert %s to list",
                javaClass.simpleName
            )
        )

    val asList: List<*>
        get() = throw RuntimeException(
            String.format(
                "Cannot convert %s to list",
                javaClass.simpleName
            )
        )

    val asMap: Map<*, *>
        get() = throw RuntimeException(
            String.format(
                "Cannot convert %s to map",
                javaClass.simpleName
            )
        )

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
