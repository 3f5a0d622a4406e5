package com.aerospike.connect.kafka.inbound

import org.apache.kafka.connect.sink.SinkRecord

/**
 * Suspending reference to [AerospikeSinkTask.dispatcher] bound to a task.
 */
internal class AerospikeSinkTaskStartClosure(private val receiver: AerospikeSinkTask) :
    suspend (SinkRecord) -> DispatchStatus {
    /**
     * Forwards each record to the task's dispatcher and returns its status unchanged.
     */
    override suspend fun invoke(record: SinkRecord): DispatchStatus = receiver.dispatcher(record)
}
