/*
 * Base for outbound connector command-line programs: picocli fills the option fields, then call()
 * reads the YAML config file, parses it with a Guice-provided Jackson mapper, validates it and
 * starts a ConnectServer. Subclasses supply the config class, the allowed formats and routing
 * classes, and the Guice modules that build the server. The config injector holds the serde
 * bindings, and a child injector built from it adds the subclass modules, so the server and ticker
 * can use both. start() drives the whole run and decides from the exit code whether the JVM exits
 * or stays up.
 */
package com.aerospike.connect.outbound.server

import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.logging.LoggingConfigurator
import com.aerospike.connect.metrics.Ticker
import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.config.StaticMultiDestinationRoutingConfigDeserializer
import com.aerospike.connect.outbound.format.OutboundFormatConfigJsonModuleProvider
import com.aerospike.connect.outbound.format.OutboundMessageFormatConfig
import com.aerospike.connect.outbound.format.OutboundMetadata
import com.aerospike.connect.outbound.router.StaticMultiDestinationRoutingConfig
import com.aerospike.connect.outbound.router.transforms.StringTransform
import com.aerospike.connect.outbound.router.transforms.StringTransformDeserializer
import com.aerospike.connect.serde.SerdeGuiceModule
import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.google.inject.Guice
import com.google.inject.Injector
import com.google.inject.Key
import com.google.inject.name.Names
import mu.KLogger
import mu.KotlinLogging
import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.StringUtils
import picocli.CommandLine
import picocli.CommandLine.IExecutionExceptionHandler
import picocli.CommandLine.ParseResult
import java.io.File
import java.nio.charset.Charset
import java.util.concurrent.Callable
import kotlin.system.exitProcess

/**
 * Acts as both the picocli command and the handler for exceptions thrown from call().
 */
abstract class OutboundConnector<T : OutboundConfig> : Callable<Unit>,
    IExecutionExceptionHandler {
    @CommandLine.Option(
        names = ["-f", "--config-file"],
        required = true,
        description = ["yaml formatted aerospike outbound configuration file"]
    )
    /**
     * Its parent directory becomes the working directory for the format modules and the config
     * injector.
     */
    private lateinit var configFile: File

    @CommandLine.Option(
        names = ["-h", "--help"],
        usageHelp = true,
        description = ["display this help and exit"]
    )
    private var help = false

    @CommandLine.Option(
        names = ["-http", "--http"],
        description = ["whether to run a http based server"]
    )
    protected var http: Boolean = false

    @CommandLine.Option(
        names = ["-ie", "--ignore-error"],
        help = false,
        description = ["whether to stop JVM or ignore error and keep running the JVM"]
    )
    /**
     * Read only in start(), after a nonzero exit code, to choose between exiting the JVM and
     * calling stop().
     */
    protected var ignoreError: Boolean = false

    /**
     * Assigned only in call(), after the config has parsed and validated.
     */
    private lateinit var server: ConnectServer
    private lateinit var ticker: Ticker

    protected abstract fun getOutboundConfigClass(): Class<T>

    /**
     * Order matters: the logging setup comes first, then the serde modules, the config injector,
     * parsing, validation, the child injector and the server start.
     */
    override fun call() {
        val configYaml = FileUtils.readFileToString(configFile, Charset.defaultCharset())
        val loggingConfig = LoggingConfig()
        val requestLogLevels = getCustomDefaultLevels()
        LoggingConfigurator(loggingConfig, requestLogLevels)
        val configParsingJsonModule = getConfigParsingJsonModule()
        // absoluteFile keeps parentFile non-null for a bare name: File("c.yml").parentFile is
        // null, but its absolute form has the current directory as parent.
        val workingDir = configFile.absoluteFile.parentFile
        val serdeModules =
            mutableSetOf<Module>(configParsingJsonModule).apply {
                addAll(
                    OutboundFormatConfigJsonModuleProvider(
                        workingDir
                    ).get()
                )
            }
        val configInjector = getConfigInjector(serdeModules, workingDir)
        val yamlParser = getYamlParser(configInjector)
        val config = yamlParser.readValue(configYaml, getOutboundConfigClass())
        // Validation runs before any server module is built, so a bad config fails before a server
        // exists.
        config.validate(
            getValidInbuiltFormats(),
            getValidCustomFormatMetadataClasses(),
            getValidCustomRoutingClasses()
        )
        // The child injector inherits the serde bindings and adds the subclass server modules.
        val guiceModuleInjector = configInjector.createChildInjector(
            getOutboundServerGuiceModules(config)
        )

        val serverType = if (http) "http" else "tcp"
        // Builds a banner from the connector name, so "foo-bar" prints as "Foo Bar".
        log.info { "<><><><><><><><><><>  ${AboutConnector.name.split("-").joinToString(" ") { StringUtils.capitalize(it) }} version ${AboutConnector.version}  <><><><><><><><><><>" }
        log.info { "starting $serverType server with config: \n$configYaml" }
        ticker = guiceModuleInjector.getInstance(Ticker::class.java)
        server = guiceModuleInjector.getInstance(ConnectServer::class.java)
        // The hook is added before start(), so a JVM shutdown also stops a server that is still
        // starting.
        addShutdownHook(server)
        server.start()
    }

    private fun addShutdownHook(
        server: ConnectServer
    ) {
        Runtime.getRuntime().addShutdownHook(object : Thread() {
            override fun run() {
                server.stop()
            }
        })
    }

    /**
     * Gets the mapper that SerdeGuiceModule binds under this name.
     */
    private fun getYamlParser(configInjector: Injector) = configInjector.getInstance(
        Key.get(
            ObjectMapper::class.java,
            Names.named("com.aerospike.connect.serde.SerdeGuiceModule.yamlConfigMapper")
        )
    )

    private fun getConfigInjector(
        serdeModules: Set<Module>,
        workingDir: File
    ): Injector {
        val iv = getObjectParserInjectables()
        return Guice.createInjector(
            SerdeGuiceModule(serdeModules, iv),
            OutboundConnectorGetConfigInjectorClosure(workingDir)
        )
    }

    protected fun getObjectParserInjectables(): Map<String, Any> =
        mapOf(
            "com.aerospike.connect.outbound.router.RoutingConfig.VALID_EXTRA_PROP_VALUES" to
                getRoutingConfigExtraPropsValidValues()
        )

    /**
     * Returning 1 makes execute() in start() yield a nonzero code, which then goes through the
     * ignoreError check.
     */
    override fun handleExecutionException(
        ex: Exception,
        commandLine: CommandLine,
        parseResult: ParseResult
    ): Int {
        OutboundConnector.log.error(ex) { "Server stopped unexpectedly" }
        // Short pause after logging the failure.
        Thread.sleep(1000)
        return 1
    }

    open fun getCustomDefaultLevels(): Map<String, String> = emptyMap()

    open fun getConfigParsingJsonModule() = SimpleModule().apply {
        addDeserializer(StringTransform::class.java, StringTransformDeserializer())
        addDeserializer(
            StaticMultiDestinationRoutingConfig::class.java,
            StaticMultiDestinationRoutingConfigDeserializer()
        )
    }

    /**
     * Gets the parsed and validated config, and returns the modules for the child injector.
     */
    abstract fun getOutboundServerGuiceModules(config: T): MutableList<com.google.inject.Module>

    abstract fun getValidInbuiltFormats(): List<Class<out OutboundMessageFormatConfig>>

    abstract fun getValidCustomFormatMetadataClasses(): List<Class<out OutboundMetadata>>

    abstract fun getValidCustomRoutingClasses(): List<Class<*>>

    open fun getRoutingConfigExtraPropsValidValues() = emptyList<String>()

    /**
     * Any failure in call() reaches this point as a nonzero exit code, through
     * handleExecutionException.
     */
    fun start(args: Array<String>) {
        val exitCode = CommandLine(this).execute(*args)
        if (exitCode != 0) {
            if (!ignoreError) {
                exitProcess(exitCode)
            }

            // With ignoreError set, the JVM stays up and only the parts already started are
            // stopped.
            stop()
        }
    }

    /**
     * Each part is stopped in its own try, so a failing server stop still lets the ticker stop;
     * access before call() assigned a field also lands in a catch.
     */
    fun stop() {
        try {
            server.stop()
        } catch (e: Exception) {
            log.error(e) { "failed to stop server" }
        }

        try {
            ticker.stop()
        } catch (e: Exception) {
            log.error(e) { "failed to stop ticker" }
        }
    }

    fun isRunning() = server.isRunning

    companion object {
        internal val log: KLogger = KotlinLogging.logger("server")
    }
}
