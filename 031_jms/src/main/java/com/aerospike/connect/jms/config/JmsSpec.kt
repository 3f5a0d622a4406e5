/*
 * Lists the supported JMS spec versions; toString drops the prefix, so JMS_2 prints as 2.
 */
package com.aerospike.connect.jms.config

enum class JmsSpec {
    JMS_1, JMS_2;

    override fun toString(): String {
        return name.replace("JMS_", "")
    }
}
