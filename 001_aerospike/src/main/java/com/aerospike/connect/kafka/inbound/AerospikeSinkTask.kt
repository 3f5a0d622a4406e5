/*
 * Kafka Connect sink task that turns each SinkRecord into an Aerospike record operation and
 * executes it against Aerospike on a fixed-size thread pool. put hands records to a
 * KeyOrderedRecordProcessor and returns without waiting for the writes; dispatcher performs the
 * write for one record. Errors from background writes are parked in putException and rethrown on a
 * later put call. preCommit lowers each partition's commit offset to the lowest offset the
 * processor reports, and put pauses or resumes all assigned partitions based on the processor's
 * in-progress count. start must run first, because it initializes every lateinit field.
 */
package com.aerospike.connect.kafka.inbound

import com.aerospike.client.AerospikeException
import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.InboundMessageTransformerValidator
import com.aerospike.connect.inbound.aerospike.AerospikeService
import com.aerospike.connect.inbound.aerospike.exception.AerospikeInboundException
import com.aerospike.connect.inbound.aerospike.exception.isInvalidRecordException
import com.aerospike.connect.inbound.config.InvalidRecordError
import com.aerospike.connect.inbound.config.SourceInfo
import com.aerospike.connect.inbound.exception.InvalidAerospikeRecordOperationException
import com.aerospike.connect.inbound.exception.SkipMessageException
import com.aerospike.connect.inbound.model.InboundMessageTransformerConfig
import com.aerospike.connect.inbound.operation.AerospikeCompositeRecordOperation
import com.aerospike.connect.inbound.operation.AerospikeRecordOperation
import com.aerospike.connect.inbound.transformer.AbstractInboundTransformerInvoker
import com.aerospike.connect.kafka.inbound.config.KafkaInboundConfig
import com.aerospike.connect.kafka.inbound.config.KafkaTopicConfig
import com.aerospike.connect.logging.KotlinLogging
import com.google.inject.Guice
import com.google.inject.Injector
import jakarta.inject.Inject
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.apache.kafka.clients.consumer.OffsetAndMetadata
import org.apache.kafka.common.TopicPartition
import org.apache.kafka.connect.errors.ConnectException
import org.apache.kafka.connect.errors.RetriableException
import org.apache.kafka.connect.sink.SinkRecord
import org.apache.kafka.connect.sink.SinkTask

class AerospikeSinkTask : SinkTask(), KafkaInboundConfigParser {
    @Inject
    private lateinit var aerospikeService: AerospikeService

    @Inject
    private lateinit var topicsInjector: Map<SourceInfo, Injector>

    @Inject
    private lateinit var topicsSourceInfo: Map<String, SourceInfo>

    private lateinit var kafkaInboundConfig: KafkaInboundConfig

    /**
     * Holds at most one pending error. setPutException writes it from write coroutines, and
     * checkForPutException reads and clears it on the put thread, both under putExceptionMutex.
     */
    private var putException: Exception? = null
    private val putExceptionMutex = Mutex()
    /**
     * Read and written only by the pause and resume checks in put, so each check runs only when
     * the state it would change is not already in effect.
     */
    private var partitionsPaused = false

    /**
     * Per-topic tallies gathered since the last preCommit, all guarded by putCountsMutex and reset
     * after they are logged.
     */
    private val putCounts = mutableMapOf<String, Long>()
    private val putSkipCounts = mutableMapOf<String, Long>()
    private val putErrCounts = mutableMapOf<String, Long>()
    private val putCountsMutex = Mutex()

    private lateinit var aerospikeWriteContext: ExecutorCoroutineDispatcher
    private lateinit var coroutineScope: CoroutineScope
    private lateinit var recordProcessor: KeyOrderedRecordProcessor

    override fun start(props: Map<String, String>) {
        kafkaInboundConfig = parseKafkaInboundConfig(props)
        val topics = TaskProps.getTopics(props)
        kafkaInboundConfig.validate(topics)

        // The pool size comes from the validated config. SupervisorJob keeps one failed child
        // coroutine from cancelling the scope or its siblings.
        aerospikeWriteContext = Executors.newFixedThreadPool(kafkaInboundConfig.threads).asCoroutineDispatcher()
        coroutineScope = CoroutineScope(aerospikeWriteContext + SupervisorJob())
        recordProcessor = KeyOrderedRecordProcessor(
            coroutineScope,
            AerospikeSinkTaskStartClosure(this),
        )

        val injector = Guice.createInjector(
            KafkaInboundModule(kafkaInboundConfig, topics),
        )

        // Must come before verifyFeatureEnabled, which uses the injected aerospikeService.
        injector.injectMembers(this@AerospikeSinkTask)

        // Throws AerospikeInboundException, so start fails when the server lacks the feature.
        verifyFeatureEnabled()

        log.info { "Aerospike sink task started" }
        DebugNettyClassLoading.logStats()
    }

    private fun verifyFeatureEnabled() {
        val featureEnabled = aerospikeService.isFeatureEnabled(INBOUND_CONNECTOR_FEATURE_NAME)
        if (!featureEnabled) {
            throw AerospikeInboundException("$INBOUND_CONNECTOR_FEATURE_NAME feature not enabled on Aerospike Server.")
        }
    }

    override fun stop() {
        // Each close has its own try block, so a failure closing the service does not keep the
        // thread pool from being closed.
        try {
            aerospikeService.close()
        } catch (e: Exception) {
            log.error(e) { "failed to close Aerospike writer" }
        }

        try {
            aerospikeWriteContext.close()
        } catch (e: Exception) {
            log.error(e) { "failed to close Aerospike write thread pool" }
        }

        log.info { "Aerospike sink task stopped" }
    }

    override fun put(records: Collection<SinkRecord>) {
        // Raises a failure from an earlier batch before any new records are queued.
        checkForPutException()
        checkResumePartitions()

        // enqueue suspends, so the Connect thread blocks record by record until the processor
        // accepts each one.
        records.forEach { record ->
            runBlocking {
                recordProcessor.enqueue(record)
            }
        }

        // Checked after enqueueing, so the in-progress count includes this batch.
        checkPausePartitions()
    }

    /**
     * The error is cleared under the lock before it is thrown, so it surfaces only once. For a
     * retriable error, the consumer offsets are first rewound to the processor's lowest offsets so
     * that unfinished records are delivered again.
     */
    private fun checkForPutException() {
        runBlocking {
            putExceptionMutex.withLock {
                putException?.let {
                    putException = null
                    if (it is RetriableException) {
                        updateOffsetsFromProcessor()
                    }
                    throw it
                }
            }
        }
    }

    private suspend fun updateOffsetsFromProcessor() {
        val context = context
        val allLowestOffsets = recordProcessor.getAllLowestOffsets()
        context.offset(allLowestOffsets)
    }

    override fun close(partitions: MutableCollection<TopicPartition>) {
        // Lets the processor drop its state for revoked partitions after the framework's own close
        // handling.
        super.close(partitions)
        runBlocking {
            recordProcessor.close(partitions)
        }
    }

    /**
     * The unknown-topic ConnectException is thrown outside the try block, so it goes straight to
     * the caller instead of being stored. Inside, an AerospikeException other than Serialize is
     * stored as retriable. An invalid-record error is either stored as fatal (KILL_TASK) or logged
     * and reported as SUCCESS (IGNORE). Any other exception is stored as fatal. The error counter
     * rises even when IGNORE turns the result into SUCCESS.
     */
    internal suspend fun dispatcher(record: SinkRecord): DispatchStatus {
        val topic: String = record.topic()

        val topicConfig: KafkaTopicConfig = this.kafkaInboundConfig.topics[topic]
            ?: throw ConnectException("unknown topic $topic, topic not configured")

        var status = DispatchStatus.FAILED

        try {
            val operation = toAerospikeOperation(topic, record, topicConfig)
            aerospikeService.execute(operation)
            status = DispatchStatus.SUCCESS
            incrementPutCount(topic)
        } catch (e: SkipMessageException) {
            InboundMessageTransformerValidator.skipRecordOperationLogger.debug {
                "Skipping the kafka-inbound record $record as AerospikeSkipRecordOperation was found."
            }
            status = DispatchStatus.SUCCESS
            incrementPutSkipCount(record.topic())
        } catch (ex: Exception) {
            incrementPutErrCount(record.topic())
            if (ex is AerospikeException &&
                ex !is AerospikeException.Serialize
            ) {
                setPutException(ex, true)
            } else if (ex.isInvalidRecordException()) {
                when (topicConfig.invalidRecordError) {
                    InvalidRecordError.KILL_TASK ->
                        setPutException(ex, false)
                    InvalidRecordError.IGNORE -> {
                        log.error(ex) { "failed to put record $record" }
                        status = DispatchStatus.SUCCESS
                    }
                }
            } else {
                setPutException(ex, false)
            }
        }

        return status
    }

    /**
     * Throws IllegalStateException when no injector is found for the topic's SourceInfo.
     */
    private fun getInjector(topic: String) =
        topicsInjector[topicsSourceInfo[topic]]
            ?: throw IllegalStateException("No implementation of InboundMessageTransformer found for topic $topic")

    private fun toAerospikeOperation(
        topic: String,
        record: SinkRecord,
        topicConfig: KafkaTopicConfig,
    ): AerospikeRecordOperation {
        val injector = getInjector(topic)
        val transformer = injector.getInstance(InboundMessageTransformer::class.java)

        // The invoker is bound without a type argument, so the cast to the SinkRecord form is
        // unchecked.
        @Suppress("UNCHECKED_CAST")
        val inboundTransformerInvoker = injector.getInstance(AbstractInboundTransformerInvoker::class.java)
            as AbstractInboundTransformerInvoker<SinkRecord>
        val operation = inboundTransformerInvoker.applyTransform(
            transformer,
            record,
            topicConfig.mapping,
            topicConfig.aerospikeOperation,
        )

        // A composite operation is rejected unless the topic's transformer config allows it. The
        // exception is caught in dispatcher and handled like any other failure.
        if (operation is AerospikeCompositeRecordOperation) {
            val config = injector.getInstance(InboundMessageTransformerConfig::class.java)
            if (!config.isUnsafeCompositeRecordOperation) {
                throw InvalidAerospikeRecordOperationException(
                    "AerospikeCompositeRecordOperation was found but " +
                        "InboundMessageTransformerConfig.unsafeCompositeRecordOperation is false",
                )
            }
        }

        return operation
    }

    /**
     * A non-retriable error always overwrites whatever is stored, while a retriable one is stored
     * only when nothing is pending. For example, retriable then fatal leaves the fatal error, and
     * fatal then retriable also leaves the fatal error.
     */
    private suspend fun setPutException(exception: Exception, retriable: Boolean) {
        putExceptionMutex.withLock {
            if (!retriable) {
                putException = exception
            } else if (putException == null) {
                putException = RetriableException(exception)
            }
        }
    }

    /**
     * For each partition Connect reports, the processor's lowest offset replaces Connect's offset,
     * keeping the leader epoch and metadata. For example, if Connect proposes 120 and the
     * processor reports 100, 100 is committed. A result of -1 keeps Connect's own offset.
     */
    override fun preCommit(
        currentOffsets: Map<TopicPartition, OffsetAndMetadata>,
    ): MutableMap<TopicPartition, OffsetAndMetadata> {
        val offsets = currentOffsets.mapValues { entry ->
            val offset = runBlocking {
                recordProcessor.getLowestOffset(
                    entry.key.topic(),
                    entry.key.partition(),
                )
            }
            if (offset == -1L) {
                entry.value
            } else {
                OffsetAndMetadata(offset, entry.value.leaderEpoch(), entry.value.metadata())
            }
        }

        // Counters are reset only after they are logged, so each log line covers the interval
        // since the previous preCommit. Any failure is reduced to a warning so that offsets are
        // still returned.
        if (log.isInfoEnabled()) {
            runBlocking {
                try {
                    logPutCounts()
                    clearPutCounts()
                } catch (e: Exception) {
                    log.warn { "failed to log put counts: ${e.message}" }
                }
            }
        }

        return offsets.toMutableMap()
    }

    /**
     * Check if partitions should be resumed.
     */
    private fun checkResumePartitions() {
        // Together with the pause check this forms a hysteresis band. With an HWM of 1000 and an
        // LWM of 500, partitions pause once 1000 are in progress and stay paused until the count
        // drops to 500 or below.
        if (partitionsPaused) {
            runBlocking {
                val inProgressCount = recordProcessor.getInProgressCount()
                if (inProgressCount <= kafkaInboundConfig.maxQueuedLWM) {
                    log.info("Resuming all partitions - in progress  count: $inProgressCount below threshold: ${kafkaInboundConfig.maxQueuedLWM}")
                    // Resumes every currently assigned partition, not just those that were paused.
                    context.resume(*context.assignment().toTypedArray())
                    partitionsPaused = false
                }
            }
        }
    }

    /**
     * Check if partitions should be paused.
     * If the in-progress count reaches maxQueuedHWM, all partitions are paused.
     */
    private fun checkPausePartitions() {
        if (!partitionsPaused) {
            runBlocking {
                val inProgressCount = recordProcessor.getInProgressCount()
                if (inProgressCount >= kafkaInboundConfig.maxQueuedHWM) {
                    log.info("Pausing all partitions - in progress  count: $inProgressCount exceeds max queued: ${kafkaInboundConfig.maxQueuedHWM}")
                    // Pausing stops Kafka from delivering new records for these partitions while
                    // the queued ones drain.
                    context.pause(*context.assignment().toTypedArray())
                    partitionsPaused = true
                }
            }
        }
    }

    /**
     * A missing topic starts at 0, so the first increment stores 1.
     */
    private suspend fun incrementPutCount(topic: String) {
        putCountsMutex.withLock {
            putCounts[topic] = putCounts.getOrDefault(topic, 0) + 1
        }
    }

    private suspend fun incrementPutSkipCount(topic: String) {
        putCountsMutex.withLock {
            putSkipCounts[topic] = putSkipCounts.getOrDefault(topic, 0) + 1
        }
    }

    private suspend fun incrementPutErrCount(topic: String) {
        putCountsMutex.withLock {
            putErrCounts[topic] = putErrCounts.getOrDefault(topic, 0) + 1
        }
    }

    private suspend fun logPutCounts() {
        // Takes the same lock as the increments, so the three maps are logged as one consistent
        // snapshot.
        putCountsMutex.withLock {
            putCounts.forEach { (topic, count) ->
                log.info { "flushed $count records for topic $topic" }
            }
            putSkipCounts.forEach { (topic, count) ->
                log.info { "skipped $count records for topic $topic" }
            }
            putErrCounts.forEach { (topic, count) ->
                log.info { "$count errors for topic $topic" }
            }
        }
    }

    private suspend fun clearPutCounts() {
        putCountsMutex.withLock {
            putCounts.clear()
            putSkipCounts.clear()
            putErrCounts.clear()
        }
    }

    /**
     * Reports the connector's version as the task version.
     */
    override fun version() = AerospikeSinkConnector.version

    companion object {
        private val log = KotlinLogging.logger {}
        /**
         * Name of the feature that verifyFeatureEnabled requires on the Aerospike server.
         */
        private const val INBOUND_CONNECTOR_FEATURE_NAME = "mesg-kafka-connector"
    }
}
