/*
 * Sources a value is read from; config text like "value-field" maps to VALUE_FIELD.
 */
package com.aerospike.connect.inbound.config

enum class FieldSource {
    KEY,
    KEY_FIELD,
    VALUE,
    VALUE_FIELD
}
