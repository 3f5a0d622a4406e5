/*
 * Maps Aerospike particle type codes to enum constants and back, keyed by each code's byte value.
 */
package com.aerospike.connect.data

// Aerospike particle types
enum class ParticleType(code: Int) {
    UNKNOWN(-1),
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


    /**
     * The code is narrowed to a byte, and every listed code fits without wrapping.
     */
    private val type: Byte = code.toByte()

    fun asByte(): Byte {
        return type
    }

    companion object {
        private val byteToParticleTypeMap = values().associateBy { it.type }

        fun fromByte(type: Byte): ParticleType {
            // Bytes with no listed type fall back to UNKNOWN; for example, 5 gives UNKNOWN, and so
            // does -1, which is UNKNOWN's own code.
            return byteToParticleTypeMap[type] ?: UNKNOWN
        }
    }
}
