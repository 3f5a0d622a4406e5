/*
 * Names the HTTP protocol versions selectable in the outbound config.
 */
package com.aerospike.connect.esp.outbound.config

enum class Protocol {
  HTTP_1_1, HTTP_2
}
