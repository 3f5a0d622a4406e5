/*
 * Transport protocols a server can speak: HTTP/1.1, HTTP/2 or TCP.
 */
package com.aerospike.connect.outbound.server

enum class Protocol {
    HTTP_1_1,

    HTTP_2,

    TCP,
}
