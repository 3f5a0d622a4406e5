/*
 * Bootstraps an outbound connector process from the command line. picocli fills the option fields,
 * then call() reads the YAML config, builds a Guice injector that supplies a YAML ObjectMapper
 * carrying format and routing deserializers, parses and validates the config, and layers a child
 * injector built from subclass modules. The child injector yields the Ticker and ConnectServer;
 * the server is started, and a JVM shutdown hook is registered to stop it. Subclasses supply the
 * config class, the Guice modules and the lists of formats, metadata and routing classes that
 * validation accepts.
 */
package com.aerospike.connect.outbound.server

import com.aerospike.connect.logging.AboutConnector
import com.aerospike.connect.logging.KLogger
import com.aerospike.connect.logging.KotlinLogging
import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.logging.LoggingConfigurator
import com.aerospike.connect.metrics.Ticker
import com.aerospike.connect.outbound.config.OutboundConfig
import com.aerospike.connect.outbound.config.StaticMultiDestinationRoutingConfigDeserializer
import com.aerospike.connect.outbound.config.XdrExchangeDispatchConfig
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
import com.google.inject.AbstractModule
import com.google.inject.Guice
import com.google.inject.Injector
import com.google.inject.Key
import com.google.inject.name.Names
import org.apache.commons.io.FileUtils
import org.apache.commons.lang3.StringUtils
import picocli.CommandLine
import java.io.Closeable
import java.io.File
import java.nio.charset.Charset
import java.util.concurrent.Callable

abstract class OutboundConnector<T : OutboundConfig> : Callable<Unit>,
    CommandLine.IExecutionExceptionHandler, Closeable {
    @CommandLine.Option(
        names = ["-f", "--config-file"],
        required = true,
        description = ["yaml formatted aerospike outbound configuration file"]
    )
    /**
     * Set by picocli before call() runs; workingDirectory checks whether it is initialized,
     * because it may be read earlier.
     */
    private lateinit var configFile: File

    @CommandLine.Option(names = ["-h", "--help"], usageHelp = true, description = ["display this help and exit"])
    private var help = false

    @CommandLine.Option(
        names = ["-ie", "--ignore-error"],
        description = ["whether to stop JVM or ignore error and keep running the JVM"],
        hidden = true
    )
    /**
     * When true, a nonzero exit code in start() stops the server and ticker instead of exiting the
     * JVM.
     */
    protected var ignoreError = false

    private lateinit var server: ConnectServer
    private lateinit var ticker: Ticker
    /**
     * Assigned only in call(), after validation, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var injector: Injector

    open val customDefaultLevels: Map<String, String>
        get() = emptyMap()

    /**
     * Each access builds a new module; overriding subclasses can call super and add more
     * deserializers.
     */
    open val configParsingJsonModule: SimpleModule
        get() {
            val customModule = SimpleModule()
            customModule.addDeserializer(
                StringTransform::class.java,
                StringTransformDeserializer()
            )
            customModule.addDeserializer(
                StaticMultiDestinationRoutingConfig::class.java,
                StaticMultiDestinationRoutingConfigDeserializer()
            )
            return customModule
        }

    abstract fun getOutboundServerGuiceModules(config: T): List<com.google.inject.Module>

    abstract val validCustomFormatMetadataClasses: List<Class<out OutboundMetadata>>

    abstract val validCustomRoutingClasses: List<Class<*>>
    abstract val validInbuiltFormats: List<Class<out OutboundMessageFormatConfig>>

    /**
     * Defaults to the message formats, so payload formats accept the same classes unless
     * overridden.
     */
    open val validInbuiltPayloadFormats: List<Class<out OutboundMessageFormatConfig>>
        get() = validInbuiltFormats

    protected abstract val outboundConfigClass: Class<T>

    override fun call() {
        // Read with the JVM default charset, so how non-ASCII text in the file is decoded depends
        // on the platform.
        val configYaml = FileUtils.readFileToString(configFile, Charset.defaultCharset())
        LoggingConfigurator(LoggingConfig(), customDefaultLevels)
        val workingDir = configFile.absoluteFile.parentFile
        val serdeModules = mutableListOf<Module>()
        serdeModules.addAll(OutboundFormatConfigJsonModuleProvider(workingDir).get())
        serdeModules.add(configParsingJsonModule)
        // The working directory is bound into this injector, so the serde modules and the child
        // injector can resolve files relative to the config file.
        val configInjector = getConfigInjector(serdeModules, workingDir)

        val yamlParser = getYamlParser(configInjector)
        // The cast requires every T to also be an XdrExchangeDispatchConfig; otherwise the
        // ClassCastException reaches handleExecutionException.
        val config = yamlParser.readValue(configYaml, outboundConfigClass)
        (config as XdrExchangeDispatchConfig).validate(
            validInbuiltFormats,
            validInbuiltPayloadFormats,
            validCustomFormatMetadataClasses,
            validCustomRoutingClasses
        )
        // The child inherits the serde and working-directory bindings and adds the server modules,
        // which may depend on the parsed config.
        val childInjector = configInjector.createChildInjector(getOutboundServerGuiceModules(config))
        injector = childInjector

        log.info {
            // Each dash-separated word is capitalized, so a name like "foo-bar" is shown as "Foo
            // Bar".
            val name = AboutConnector.name.split("-").map { StringUtils.capitalize(it) }.joinToString(" ")
            "<><><><><><><><><><>  $name version ${AboutConnector.version}  <><><><><><><><><><>"
        }
        log.info { "starting ${config.service.protocol.name} server with config: \n$configYaml" }
        log.info { "connector.runtime.available-processors: ${Runtime.getRuntime().availableProcessors()}" }

        ticker = injector.getInstance(Ticker::class.java)
        server = injector.getInstance(ConnectServer::class.java)
        // The hook is registered before start(), so the server is still stopped if the JVM shuts
        // down while it is starting.
        addShutdownHook(server)
        server.start()
    }

    /**
     * No-op by default; the shutdown hook calls it before server.stop(), so subclasses can release
     * their own resources here.
     */
    override fun close() {
    }

    /**
     * Falls back to the process's current directory when configFile has not been set yet.
     */
    protected val workingDirectory: File
        get() = if (::configFile.isInitialized) configFile.absoluteFile.parentFile else File(".")

    private fun addShutdownHook(server: ConnectServer) {
        Runtime.getRuntime().addShutdownHook(object : Thread() {
            override fun run() {
                this@OutboundConnector.close()
                server.stop()
            }
        })
    }

    private fun getYamlParser(configInjector: Injector): ObjectMapper {
        // The qualifier string must match the name under which SerdeGuiceModule binds its YAML
        // mapper.
        return configInjector.getInstance(
            Key.get(
                ObjectMapper::class.java, Names.named("com.aerospike.connect.serde.SerdeGuiceModule.yamlConfigMapper")
            )
        )
    }

    private fun getConfigInjector(
        serdeModules: List<Module>,
        workingDir: File
    ): Injector {
        val iv = objectParserInjectables

        return Guice.createInjector(SerdeGuiceModule(serdeModules, iv), object : AbstractModule() {
            override fun configure() {
                bind(String::class.java)
                    .annotatedWith(Names.named("com.aerospike.connect.outbound.io.FilePathResolver.workingDirectory"))
                    .toInstance(workingDir.absolutePath)
            }
        })
    }

    /**
     * Passed to SerdeGuiceModule as injectable values, keyed by name, for use during config
     * deserialization.
     */
    protected val objectParserInjectables: Map<String, Any>
        get() = mapOf(
            "com.aerospike.connect.outbound.router.RoutingConfig.VALID_EXTRA_PROP_VALUES" to
                routingConfigExtraPropsValidValues
        )

    open val routingConfigExtraPropsValidValues: List<String>
        get() = emptyList()

    /**
     * picocli calls this when call() throws; the returned 1 becomes the exit code that start()
     * acts on.
     */
    override fun handleExecutionException(
        ex: Exception,
        commandLine: CommandLine,
        parseResult: CommandLine.ParseResult
    ): Int {
        log.error(ex) { "Server stopped unexpectedly" }
        Thread.sleep(1000)
        return 1
    }

    fun start(args: Array<String>) {
        // picocli returns 0 on success or when help is requested, and a nonzero code on parse
        // errors or exceptions.
        val exitCode = CommandLine(this).execute(*args)
        if (exitCode != 0) {
            if (!ignoreError) {
                System.exit(exitCode)
                // Reached only if System.exit returns instead of halting, so failure never
                // continues silently.
                throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
            } else {
                stop()
            }
        }
    }

    /**
     * Each stop runs in its own try block, so the ticker is still stopped if stopping the server
     * throws; anything never created is skipped.
     */
    fun stop() {
        try {
            if (::server.isInitialized) {
                server.stop()
            }
        } catch (e: Exception) {
            log.error(e) { "failed to stop server" }
        }
        try {
            if (::ticker.isInitialized) {
                ticker.stop()
            }
        } catch (e: Exception) {
            log.error(e) { "failed to stop ticker" }
        }
    }

    /**
     * Throws if read before call() has created the server.
     */
    val isRunning: Boolean
        get() = server.isRunning()

    companion object {
        // A single logger named "server" is shared by all instances and subclasses in this module.
        internal val log: KLogger = KotlinLogging.logger("server")
    }
}
