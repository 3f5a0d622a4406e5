package com.aerospike.connect.outbound

/**
 * Aerospike particle types: the type byte of a bin value in the Aerospike wire format.
 */
enum class ParticleType(val value: Int) {
    NULL(0),
    INTEGER(1),
    DOUBLE(2),
    STRING(3),
    BLOB(4),
    JAVA_BLOB(7),
    CSHARP_BLOB(8),
    PYTHON_BLOB(9),
    RUBY_BLOB(10),
    PHP_BLOB(11),
    ERLANG_BLOB(12),
    BOOLEAN(17),
    HLL(18),
    MAP(19),
    LIST(20),
    GEOJSON(23);

    fun asByte(): Byte = value.toByte()

    companion object {
        private val byType = entries.associateBy { it.value.toByte() }

        /**
         * @return the particle type of the type byte, null for a byte that is no particle type.
         */
        @JvmStatic
        fun fromByte(type: Byte): ParticleType? = byType[type]
    }
}
