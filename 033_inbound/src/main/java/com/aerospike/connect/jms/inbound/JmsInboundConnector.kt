/*
 * Runs a command-line program that reads a YAML config file, builds a Guice injector from it,
 * checks that the connector's feature is enabled on the Aerospike server, optionally starts a
 * management server, and then blocks until the inbound supervisor finishes. Picocli parses the
 * options and invokes call, which runs startConnector. The config is parsed first because the main
 * injector's module is built from it. The feature check runs before the ticker, manage server or
 * supervisor are created. The manageServer field carries the started server from startManageServer
 * to the shutdown step after the supervisor completes.
 */
package com.aerospike.connect.jms.inbound

import com.aerospike.connect.inbound.aerospike.AerospikeService
import com.aerospike.connect.inbound.aerospike.exception.AerospikeInboundException
import com.aerospike.connect.jms.inbound.config.JmsInboundConfig
import com.aerospike.connect.jms.inbound.inject.JmsInboundGuiceModule
import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.logging.LoggingConfigurator
import com.aerospike.connect.metrics.Ticker
import com.aerospike.connect.metrics.manage.server.ManageServer
import com.aerospike.connect.serde.SerdeGuiceModule
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.inject.AbstractModule
import com.google.inject.Guice
import com.google.inject.Injector
import com.google.inject.Key
import com.google.inject.name.Names
import kotlinx.coroutines.runBlocking
import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.StringUtils
import picocli.CommandLine
import picocli.CommandLine.Command
import picocli.CommandLine.Option
import java.io.File
import java.nio.charset.Charset
import java.util.concurrent.Callable
import kotlin.system.exitProcess

@Command(
    name = "aerospike-jms-inbound",
    description = ["publishes records from a jms message broker to aerospike"]
)
class JmsInboundConnector : Callable<Unit> {
    @Option(
        names = ["-f", "--config-file"],
        required = true,
        description = ["yaml formatted aerospike jms connect configuration file"]
    )
    /**
     * Picocli fills this before call runs because the option is required; reading it earlier
     * throws.
     */
    private lateinit var configFile: File

    @Option(names = ["-h", "--help"], usageHelp = true, description = ["display this help and exit"])
    private var help = false

    /**
     * Stays null when the manage server is disabled, in which case the ?. call after the
     * supervisor exits does nothing.
     */
    private var manageServer: ManageServer? = null

    companion object {
        internal val log = KotlinLogging.logger {}
        /**
         * Name under which the injector binds the feature key string read by validateFeatureKey.
         */
        const val FEATURE_ANNOTATION =
            "com.aerospike.connect.jms.inbound.JmsInboundConnector.FEATURE_ANNOTATION"
    }

    private fun startConnector() {
        // Uses the JVM's default charset, so non-ASCII config text depends on the platform
        // encoding.
        val configYaml = FileUtils.readFileToString(configFile, Charset.defaultCharset())
        LoggingConfigurator(LoggingConfig())
        val config = getJmsInboundConfig(configYaml)
        val injector = Guice.createInjector(JmsInboundGuiceModule(config))
        validateFeatureKey(injector)
        injector.getInstance(Ticker::class.java) // instantiated only for its initialization side effects
        startManageServer(config, injector)
        val aboutConnector = injector.getInstance(AboutConnector::class.java)
        // The banner splits the name on hyphens and capitalizes each part, so a name like
        // "aerospike-jms-inbound" prints as "Aerospike Jms Inbound".
        log.info {
            "<><><><><><><><><><>  " +
                aboutConnector.name.split("-")
                    .joinToString(" ", transform = { StringUtils.capitalize(it) }) +
                " version " +
                aboutConnector.version +
                "  <><><><><><><><><><>"
        }
        log.info { "starting with config: \n${configYaml}\n" }
        val supervisor = injector.getInstance(JmsInboundSupervisor::class.java)
        // Blocks the calling thread until the supervisor's deferred completes, which keeps the
        // process alive while messages are consumed.
        runBlocking {
            supervisor.start().await()
            log.debug { "JMS inbound supervisor $supervisor exiting"}
            manageServer?.stop()
        }
    }

    private fun getJmsInboundConfig(configYaml: String): JmsInboundConfig {
        // A separate injector used only for parsing; it supplies the config file's parent
        // directory as the named working-directory string.
        val configInjector = Guice.createInjector(
            SerdeGuiceModule(),
            object : AbstractModule() {
                override fun configure() {
                    bind(String::class.java)
                        .annotatedWith(
                            Names.named("com.aerospike.connect.outbound.io.FilePathResolver.workingDirectory")
                        )
                        .toInstance(configFile.absoluteFile.parentFile.absolutePath)
                }
            }
        )
        val yamlParser = configInjector.getInstance(
            Key.get(
                ObjectMapper::class.java,
                Names.named("com.aerospike.connect.serde.SerdeGuiceModule.yamlConfigMapper")
            )
        )
        val config = yamlParser.readValue(configYaml, JmsInboundConfig::class.java)
        // Validation happens here, so an invalid config fails before the main injector is built.
        config.validate()
        return config
    }

    private fun validateFeatureKey(injector: Injector) {
        val injectorKey = Key.get(
            String::class.java,
            Names.named(FEATURE_ANNOTATION)
        )
        val featureKey = injector.getInstance(injectorKey)
        // Any exception from creating the service or querying the server is rethrown with the key,
        // using the cause's message when the exception's own message is null.
        val featureEnabled = try {
            val aerospikeService = injector.getInstance(AerospikeService::class.java)
            aerospikeService.isFeatureEnabled(featureKey)
        } catch (e: Exception) {
            throw Exception(
                "failed to validate feature key=$featureKey from Aerospike server - " +
                    "${e.message ?: e.cause?.message}",
                e
            )
        }
        // A reachable server that answers false gets its own error, separate from a failed lookup.
        if (!featureEnabled) {
            throw AerospikeInboundException("$featureKey feature not enabled on Aerospike Server.")
        }
    }

    private fun startManageServer(config: JmsInboundConfig, injector: Injector) {
        if (!config.manageServerEnabled()) {
            return
        }
        manageServer = injector.getInstance(ManageServer::class.java)
        // The !! holds because the field was assigned on the line above.
        manageServer!!.start()
    }

    override fun call() {
        startConnector()
    }
}

@Suppress("SpreadOperator")
fun main(args: Array<String>) {
    // Picocli's execute turns option errors and exceptions thrown from call into a nonzero code
    // instead of throwing, so the process exits with that code; on zero, main simply returns.
    val exitCode = CommandLine(JmsInboundConnector()).execute(*args)
    if (exitCode != 0) {
        exitProcess(exitCode)
    }
}
