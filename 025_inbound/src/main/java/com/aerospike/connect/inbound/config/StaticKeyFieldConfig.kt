/*
 * Holds a fixed key value that Jackson requires. Its validate accepts any string, and
 * RecordMappingConfig parses a static ttl itself.
 */
package com.aerospike.connect.inbound.config

import com.fasterxml.jackson.annotation.JsonProperty

data class StaticKeyFieldConfig(
    @JsonProperty(required = true) val value: String
) : KeyFieldConfig {

    override fun validate() {
        // do nothing
    }
}
