/*
 * Prints as the lowercased source type and the source name, joined by a colon.
 */
package com.aerospike.connect.inbound.config

data class SourceInfo(
    val sourceType: SourceType,
    val sourceName: String,
) {
    override fun toString(): String {
        return "${sourceType.toString().lowercase()}:$sourceName"
    }
}
