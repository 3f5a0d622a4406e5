/*
 * Names a JMS queue or topic, printed as e.g. "queue:orders".
 */
package com.aerospike.connect.jms.connection

data class JmsStore(val name: String, val type: JmsStoreType) {

    override fun toString(): String {
        return "${type.toString().lowercase()}:$name"
    }
}
