/*
 * Writes Kafka Connect sink records to Aerospike without blocking on each write, while still
 * committing offsets only behind work that has finished. put hands each record to a
 * KeyOrderedRecordProcessor, which runs work on a coroutine scope backed by a fixed thread pool.
 * dispatcher, the internal suspend per-record handler, turns a record into an Aerospike operation
 * through the topic's injector, executes it and counts the outcome. A failure is parked in
 * putException and rethrown on the next put; a retriable failure also rewinds consumer offsets.
 * preCommit lowers committed offsets to the processor's lowest pending ones, and put pauses or
 * resumes every assigned partition around the HWM and LWM limits; start must run first because it
 * fills all lateinit fields.
 */
package com.aerospike.connect.kafka.inbound

import com.aerospike.client.AerospikeException
import com.aerospike.connect.inbound.InboundMessageTransformer
import com.aerospike.connect.inbound.InboundMessageTransformerValidator
import com.aerospike.connect.inbound.aerospike.AerospikeService
import com.aerospike.connect.inbound.aerospike.exception.AerospikeInboundException
import com.aerospike.connect.inbound.aerospike.exception.isInvalidRecordException
import com.aerospike.connect.inbound.config.InvalidRecordError
import com.aerospike.connect.inbound.config.RecordMappingConfig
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
import com.aerospike.connect.metrics.Ticker
import com.google.inject.Guice
import com.google.inject.Injector
import jakarta.inject.Inject
import java.util.concurrent.Executors
import java.util.concurrent.atomic.LongAdder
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
    /**
     * Filled by injectMembers in start and shared by every topic; verifyFeatureEnabled, dispatcher
     * and stop all use it.
     */
    @Inject
    // applies to all topics
    private lateinit var aerospikeService: AerospikeService

    @Inject
    // injectors indexed by sourceInfo
    private lateinit var topicsInjector: Map<SourceInfo, @JvmSuppressWildcards Injector>

    // source info indexed by topic
    @Inject
    private lateinit var topicsSourceInfo: Map<String, SourceInfo>

    /**
     * Parsed from the task props in start; its topics map decides which record topics dispatcher
     * accepts.
     */
    private lateinit var kafkaInboundConfig: KafkaInboundConfig

    // unprocessed exception, rethrown on the next put
    private var putException: Exception? = null
    /**
     * Guards putException, which dispatcher writes from pool threads while put reads and clears it
     * on the framework thread.
     */
    private val putExceptionMutex = Mutex()

    // state of pausing/resuming
    private var partitionsPaused = false


    /**
     * Per-topic success counts since the last logged preCommit; LinkedHashMap keeps topics in
     * first-seen order for the log output, and putCountsMutex guards all three counter maps.
     */
    private val putCounts = LinkedHashMap<String, Long>()
    private val putSkipCounts = LinkedHashMap<String, Long>()
    /**
     * Nested as topic, then exception canonical class name, then a running LongAdder total.
     */
    private val putErrCounts = mutableMapOf<String, MutableMap<String, LongAdder>>()
    private val putCountsMutex = Mutex()

    /**
     * Wraps a pool of kafkaInboundConfig.threads threads; stop closes it.
     */
    private lateinit var aerospikeWriteContext: ExecutorCoroutineDispatcher
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and its sibling
     * writes.
     */
    private lateinit var coroutineScope: CoroutineScope
    private lateinit var recordProcessor: KeyOrderedRecordProcessor

    /**
     * Nullable so stop can skip it when start never got this far, and so a second stop does not
     * stop it again.
     */
    private var ticker: Ticker? = null

    /**
     * Steps run in order: config, thread pool and processor, then Guice injection, then the server
     * feature check, which needs the injected aerospikeService; any exception here fails the task
     * start.
     */
    override fun start(props: MutableMap<String, String>) {
        kafkaInboundConfig = parseKafkaInboundConfig(props)
        val topics = TaskProps.getTopics(props)
        kafkaInboundConfig.validate(topics)

        // init concurrency
        val service = Executors.newFixedThreadPool(
            kafkaInboundConfig.threads
        )

        aerospikeWriteContext = service.asCoroutineDispatcher()
        coroutineScope = CoroutineScope(aerospikeWriteContext + SupervisorJob())
        recordProcessor = KeyOrderedRecordProcessor(coroutineScope, AerospikeSinkTaskStartClosure(this))

        // The module built from the config and topic list supplies the three @Inject fields and
        // the Ticker.
        val injector = Guice.createInjector(KafkaInboundModule(kafkaInboundConfig, topics))
        injector.injectMembers(this)
        ticker = injector.getInstance(Ticker::class.java)

        verifyFeatureEnabled()

        log.info { "Aerospike sink task started" }
        DebugNettyClassLoading.logStats()
    }

    /**
     * Throws AerospikeInboundException when the server reports the feature as disabled, which
     * aborts start.
     */
    private fun verifyFeatureEnabled() {
        val featureEnabled = aerospikeService.isFeatureEnabled(
            INBOUND_CONNECTOR_FEATURE_NAME)
        if (!featureEnabled) {
            throw AerospikeInboundException("$INBOUND_CONNECTOR_FEATURE_NAME feature not enabled on Aerospike Server.")
        }
    }

    // called from Kafka framework
    override fun stop() {
        ticker?.stop()
        ticker = null

        // Each resource is closed in its own try, so a failure closing the service, including an
        // uninitialized lateinit field, still lets the thread pool close.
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

    // called from Kafka framework
    override fun put(records: Collection<SinkRecord>) {
        // A failure parked by an earlier write is thrown before any new record is queued; resume
        // is checked before enqueueing and pause after, so the HWM check sees this batch's
        // records.
        checkForPutException()
        checkResumePartitions()
        // runBlocking bridges the framework thread to the suspend enqueue one record at a time, so
        // records are queued in input order.
        records.forEach { record ->
            runBlocking {
                recordProcessor.enqueue(record)
            }
        }
        checkPausePartitions()
    }

    /**
     * The pending exception is taken and cleared under the lock but thrown outside it; for a
     * RetriableException the consumer is first reset to the processor's lowest pending offsets so
     * in-flight records can be delivered again.
     */
    private fun checkForPutException() = runBlocking {
        val ex = putExceptionMutex.withLock {
            val e = putException
            if (e != null) {
                // consume the exception
                putException = null
                if (e is RetriableException) {
                    updateOffsetsFromProcessor()
                }
            }
            e
        }
        if (ex != null) {
            throw ex
        }
    }

    /**
     * context.offset asks the framework to move the consumer of each listed partition to the given
     * offset.
     */
    private suspend fun updateOffsetsFromProcessor() {
        val allLowestOffsets = recordProcessor.getAllLowestOffsets()
        context.offset(allLowestOffsets)
    }

    /**
     * Lets the processor drop its state for partitions this task no longer owns.
     */
    override fun close(partitions: MutableCollection<TopicPartition>) {
        super.close(partitions)
        runBlocking {
            recordProcessor.close(partitions)
        }
    }

    // called from coroutine
    internal suspend fun dispatcher(record: SinkRecord): DispatchStatus {
        // An unconfigured topic throws ConnectException before the try, so it is neither counted
        // nor parked and goes straight to the caller.
        val topic = record.topic()!!
        val topicConfig = kafkaInboundConfig.topics[topic]
            ?: throw ConnectException(
                "unknown topic $topic, topic not configured"
            )
        // Stays FAILED unless the write succeeds, the record is skipped, or an invalid record is
        // ignored.
        var status = DispatchStatus.FAILED
        try {
            log.trace { "before record key: ${record.key()} and value ${record.value()}" }
            val operation = toAerospikeOperation(topic, record, topicConfig)
            aerospikeService.execute(operation)
            status = DispatchStatus.SUCCESS
            incrementPutCount(topic)
        } catch (ex: SkipMessageException) {
            log.trace(ex) { "SkipMessageException occurred during aerospike operation ${ex.message}" }
            InboundMessageTransformerValidator.skipRecordOperationLogger.debug {
                "Skipping the kafka-inbound record ${record}" +
                        " as AerospikeSkipRecordOperation was found."
            }
            status = DispatchStatus.SUCCESS
            incrementPutSkipCount(record.topic())
        } catch (ex: Exception) {
            // Every caught failure is counted, even one later ignored under
            // InvalidRecordError.IGNORE.
            incrementPutErrCount(record.topic(), ex)
            log.trace(ex) { "Exception occurred during aerospike operation ${ex.message}" }
            // Aerospike client errors other than Serialize are parked as retriable and return
            // FAILED.
            if (ex is AerospikeException && ex !is AerospikeException.Serialize) {
                setPutException(ex, true)
                return status
            }
            // Invalid records follow the topic's policy: IGNORE logs and reports SUCCESS,
            // KILL_TASK parks a non-retriable failure; any other exception also ends as
            // non-retriable below.
            if (ex.isInvalidRecordException()) {
                when (topicConfig.invalidRecordError) {
                    InvalidRecordError.IGNORE -> {
                        log.error(ex) { "failed to put record $record" }
                        status = DispatchStatus.SUCCESS
                        return status
                    }

                    InvalidRecordError.KILL_TASK -> {
                        setPutException(ex, false)
                        return status
                    }
                }
            }
            setPutException(ex, false)
        }
        return status
    }

    /**
     * A topic with no SourceInfo or no injector fails checkNotNull with IllegalStateException,
     * which dispatcher catches and parks like other failures.
     */
    private fun getInjector(topic: String): Injector {
        return checkNotNull(topicsInjector[topicsSourceInfo[topic]]) {
            "No implementation of InboundMessageTransformer found for topic $topic"
        }
    }

    @Suppress("DEPRECATION")
    private fun toAerospikeOperation(
        topic: String,
        record: SinkRecord,
        topicConfig: KafkaTopicConfig,
    ): AerospikeRecordOperation {
        // The transformer and invoker are fetched from the topic's injector for every record.
        val injector = getInjector(topic)
        val transformer = injector.getInstance(InboundMessageTransformer::class.java)
        val inboundTransformerInvoker = injector.getInstance(AbstractInboundTransformerInvoker::class.java)
        val mapping: RecordMappingConfig? = topicConfig.mapping
        val aerospikeOperation = topicConfig.aerospikeOperation
        val socketTimeout = kafkaInboundConfig.aerospikeClientConfig.socketTimeout
        val operation = inboundTransformerInvoker.applyTransform(
            transformer!!,
            record,
            mapping,
            aerospikeOperation,
            socketTimeout,
            kafkaInboundConfig.aerospikeClientConfig.totalTimeout
        )
        // Composite operations are rejected unless the topic's transformer config sets
        // isUnsafeCompositeRecordOperation; the thrown exception goes through dispatcher's error
        // handling.
        if (operation is AerospikeCompositeRecordOperation) {
            val config = injector.getInstance(InboundMessageTransformerConfig::class.java)
            if (!config.isUnsafeCompositeRecordOperation) {
                throw InvalidAerospikeRecordOperationException(
                    "AerospikeCompositeRecordOperation was found but " +
                            "InboundMessageTransformerConfig.unsafeCompositeRecordOperation is false"
                )
            }
        }
        return operation
    }

    /**
     * A non-retriable failure always overwrites the pending one, while a retriable one is wrapped
     * only when nothing is pending; for example a non-retriable then a retriable error leaves the
     * non-retriable one, and the reverse order also ends with the non-retriable one.
     */
    private suspend fun setPutException(exception: Exception, retriable: Boolean) =
        putExceptionMutex.withLock {
            if (!retriable) {
                putException = exception
            } else {
                if (putException == null) {
                    putException = RetriableException(exception)
                }
            }
        }

    override fun version(): String {
        return AerospikeSinkConnector.version
    }

    /**
     * Because writes finish out of order, each partition's commit offset is lowered to the
     * processor's lowest pending offset; for example a framework offset of 500 with 420 still
     * pending commits 420 with the same leader epoch and metadata, and -1 keeps the framework's
     * offset.
     */
    override fun preCommit(currentOffsets: Map<TopicPartition, OffsetAndMetadata>):
            MutableMap<TopicPartition, OffsetAndMetadata> {
        // modify the current offsets to process the minimum offsets as the
        // records are being written asynchronously
        val offsets: Map<TopicPartition, OffsetAndMetadata> =
            currentOffsets.mapValues { entry ->
                val partition = entry.key
                val currentOffset = entry.value
                val offset = runBlocking {
                    recordProcessor.getLowestOffset(partition.topic(), partition.partition())
                }
                if (offset == -1L) {
                    currentOffset
                } else {
                    OffsetAndMetadata(offset, currentOffset.leaderEpoch(), currentOffset.metadata())
                }
            }

        // Counters are logged and cleared only when info logging is on, so otherwise they keep
        // growing; a logging failure is only warned about and does not fail the commit.
        if (log.isInfoEnabled) {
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
     * Resume needs the in-progress count to fall to maxQueuedLWM while pause needs it to reach
     * maxQueuedHWM; with HWM 1000 and LWM 100, a pause at 1000 lasts until 100 or fewer remain.
     */
    private fun checkResumePartitions() {
        if (partitionsPaused) {
            runBlocking {
                val inProgressCount = recordProcessor.getInProgressCount()
                if (inProgressCount <= kafkaInboundConfig.maxQueuedLWM) {
                    log.info(
                        "Resuming all partitions" +
                                " - in progress  count: $inProgressCount below " +
                                "threshold: ${kafkaInboundConfig.maxQueuedLWM}"
                    )
                    // Pause and resume always act on every assigned partition, never on single
                    // ones.
                    val partitions = context.assignment().toTypedArray()
                    context.resume(*partitions)
                    partitionsPaused = false
                }
            }
        }
    }

    private fun checkPausePartitions() {
        if (!partitionsPaused) {
            runBlocking {
                val inProgressCount = recordProcessor.getInProgressCount()
                if (inProgressCount >= kafkaInboundConfig.maxQueuedHWM) {
                    log.info(
                        "Pausing all partitions - in progress  count: $inProgressCount exceeds max queued: ${kafkaInboundConfig.maxQueuedHWM}"
                    )
                    val partitions = context.assignment().toTypedArray()
                    context.pause(*partitions)
                    partitionsPaused = true
                }
            }
        }
    }

    private suspend fun incrementPutCount(topic: String) {
        putCountsMutex.withLock {
            putCounts[topic] = putCounts.getOrDefault(topic, 0L) + 1L
        }
    }

    private suspend fun incrementPutSkipCount(topic: String) {
        putCountsMutex.withLock {
            putSkipCounts[topic] = putSkipCounts.getOrDefault(topic, 0L) + 1L
        }
    }

    /**
     * Keys by the exception's canonical class name, so different failures of one class share a
     * single counter.
     */
    private suspend fun incrementPutErrCount(topic: String, ex: Exception) {
        putCountsMutex.withLock {
            val m = putErrCounts.computeIfAbsent(topic) { _ -> LinkedHashMap<String, LongAdder>() }
            val exName = ex.javaClass.canonicalName
            val cnt = m.computeIfAbsent(exName) { LongAdder() }
            cnt.increment()
        }
    }

    /**
     * Each error total is logged with a new Exception named after the counted class, so the class
     * shows in the logged stack trace.
     */
    private suspend fun logPutCounts() {
        putCountsMutex.withLock {
            for ((topic, count) in putCounts) {
                log.info { "flushed $count records for topic $topic" }
            }
            for ((topic, count) in putSkipCounts) {
                log.info { "skipped $count records for topic $topic" }
            }
            for ((topic, exceptionInfo) in putErrCounts) {
                for ((exceptionClassName, count) in exceptionInfo) {
                    log.error(Exception(exceptionClassName)) { "${count.sum()} errors for topic $topic" }
                }
            }
        }
    }

    /**
     * Resets all three maps so the next preCommit logs only counts gathered after this one.
     */
    private suspend fun clearPutCounts() {
        putCountsMutex.withLock {
            putCounts.clear()
            putSkipCounts.clear()
            putErrCounts.clear()
        }
    }

    companion object {
        private val log = KotlinLogging.logger {}

        /**
         * Feature name sent to the server by verifyFeatureEnabled.
         */
        private const val INBOUND_CONNECTOR_FEATURE_NAME = "mesg-kafka-connector"
    }
}
