/*
 * Pairs a source kind with its name, printed as the lowercase type and name, e.g. "topic:events".
 */
package com.aerospike.connect.inbound.config

import java.util.Locale

data class SourceInfo(val sourceType: SourceType, val sourceName: String) {

    override fun toString(): String {
        return sourceType.toString().lowercase(Locale.ROOT) + ":" + sourceName
    }
}
