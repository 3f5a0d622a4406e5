/*
 * Reads the YAML file named by the command-line options, parses and validates it into a
 * KafkaOutboundConfig, then builds the injector graph and starts the server. Steps must run in
 * order: default logging comes first, the Jackson modules must be registered before the YAML
 * mapper is fetched, and the child injector needs the validated config. A config injector supplies
 * the YAML mapper and the working-directory binding, and a child injector adds the Kafka outbound
 * bindings built from the config and the http flag.
 */
package com.aerospike.connect.kafka.outbound

import com.aerospike.connect.kafka.outbound.config.KafkaOutboundConfig
import com.aerospike.connect.kafka.outbound.inject.KafkaOutboundGuiceModule
import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.logging.LoggingConfigurator
import com.aerospike.connect.metrics.Ticker
import com.aerospike.connect.outbound.format.OutboundFormatConfigJsonModuleProvider
import com.aerospike.connect.outbound.server.ConnectServer
import com.aerospike.connect.serde.SerdeGuiceModule
import com.fasterxml.jackson.databind.Module
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleModule
import com.google.inject.AbstractModule
import com.google.inject.Guice
import com.google.inject.Key
import com.google.inject.name.Names
import mu.KLogger
import mu.KotlinLogging
import org.apache.commons.io.FileUtils
import picocli.CommandLine
import java.io.File
import java.nio.charset.Charset
import java.util.concurrent.Callable

@CommandLine.Command(name = "aerospike-kafka-outbound",
        description = ["publishes aerospike record updates to Kafka"])
/**
 * picocli fills the option fields before calling call, so configFile is initialised whenever call
 * runs.
 */
class KafkaOutboundServer: Callable<Unit> {
    @CommandLine.Option(names = ["-f", "--config-file"],
            description = ["yaml formatted aerospike Kafka outbound configuration file"],
            required = true)
    private lateinit var configFile: File
    
    @CommandLine.Option(names = ["-http", "--http"],
        description = ["whether to run a http based server"])
    private var http: Boolean = false

    @CommandLine.Option(names = ["-h", "--help"],
            usageHelp = true,
            description = ["display this help and exit"])
    private var help: Boolean = false

    companion object {
        internal val log: KLogger = KotlinLogging.logger {}
    }

    override fun call() {
        // The whole file is read up front with the platform default charset, so a missing or
        // unreadable file fails before any other setup.
        val configYaml = FileUtils.readFileToString(configFile, Charset.defaultCharset())

        // Initialize logging early with the default config
        LoggingConfigurator(LoggingConfig())

        // For example, "-f conf/outbound.yml" gives the absolute path of conf, against which the
        // format modules and the named binding below resolve relative paths.
        val workingDir = configFile.absoluteFile.parentFile

        val customModule = SimpleModule()
        // The custom deserializers must be on the module before it reaches SerdeGuiceModule, or
        // the mapper cannot read StringTransform and topic routing values.
        KafkaOutboundConfig.addDeserializers(customModule)
        val serdeModules = mutableSetOf<Module>(customModule)

        // add any format config modules
        serdeModules.addAll(OutboundFormatConfigJsonModuleProvider(workingDir).get())

        // create the config injector
        val configInjector = Guice.createInjector(
            SerdeGuiceModule(serdeModules),
            object : AbstractModule() {
                override fun configure() {
                    // The binding name must match exactly what the injected consumer asks for,
                    // otherwise Guice cannot satisfy that dependency.
                    bind(String::class.java)
                        .annotatedWith(
                            Names.named("com.aerospike.connect.outbound.io.FilePathResolver.workingDirectory"))
                        .toInstance(workingDir.absolutePath)
                }
            }
        )

        // parse the config and validate
        val yamlDeserializer =
            configInjector.getInstance(
                Key.get(
                    ObjectMapper::class.java,
                    Names.named("com.aerospike.connect.serde.SerdeGuiceModule.yamlConfigMapper")))

        // Deserialization fails here if producer-props is absent, because that property is marked
        // required.
        val config: KafkaOutboundConfig = yamlDeserializer.readValue(configYaml, KafkaOutboundConfig::class.java)
        config.validate()

        // The child injector inherits the mapper and working-directory bindings from the config
        // injector.
        val injector = configInjector.createChildInjector(KafkaOutboundGuiceModule(config, http))

        // The flag selects the server flavour passed to KafkaOutboundGuiceModule; here it only
        // feeds the log line.
        val serverType = if (http) "http" else "tcp"
        log.info{"starting $serverType server"}
        injector.getInstance(Ticker::class.java)
        val server = injector.getInstance(ConnectServer::class.java)
        server.start()
    }
}
