/*
 * Translates between the connector's JmsStore and the inbound framework's SourceInfo, mapping
 * queue to queue and topic to topic and carrying the destination name across unchanged in both
 * directions.
 */
package com.aerospike.connect.jms.inbound.converter

import com.aerospike.connect.inbound.config.SourceInfo
import com.aerospike.connect.inbound.config.SourceType
import com.aerospike.connect.jms.connection.JmsStore
import com.aerospike.connect.jms.connection.JmsStoreType

class JmsStoreSourceInfoConverter {
    companion object {
        fun toSourceInfo(jmsStore: JmsStore): SourceInfo {
            // The when has no else branch, so a new constant in either enum stops compilation
            // until it is mapped here.
            val sourceType = when (jmsStore.type) {
                JmsStoreType.QUEUE -> SourceType.QUEUE
                JmsStoreType.TOPIC -> SourceType.TOPIC
            }
            return SourceInfo(sourceType, jmsStore.name)
        }

        fun toJmsStore(sourceInfo: SourceInfo): JmsStore {
            val type = when (sourceInfo.sourceType) {
                SourceType.QUEUE -> JmsStoreType.QUEUE
                SourceType.TOPIC -> JmsStoreType.TOPIC
            }
            return JmsStore(sourceInfo.sourceName, type)
        }
    }
}
