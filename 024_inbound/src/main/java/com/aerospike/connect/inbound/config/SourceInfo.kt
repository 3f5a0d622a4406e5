package com.aerospike.connect.inbound.config

/**
 * Holds information about a source, as its type and name.
 */
data class SourceInfo(
    val sourceType: SourceType,
    val sourceName: String
) {

    /**
     * The type part is lowercased and the name keeps its case, joined by a colon.
     */
    override fun toString(): String {
        return sourceType.toString().lowercase() + ":" + sourceName
    }
}
