/*
 * Starts the XDR proxy from the command line. Picocli fills the options, then call() builds a
 * Guice injector that holds the YAML mapper and the config file's directory. It reads the config
 * file, parses it into XdrProxyConfig and validates it. A child injector then adds
 * XdrProxyGuiceModule with the parsed config and the http flag. From that child the Ticker and
 * then the ConnectServer are obtained, and the server is started. The order matters because
 * parsing needs the first injector and the server module needs the validated config. main turns
 * any escaping exception into an error log and exit status 1.
 */
package com.aerospike.connect.xdr.proxy

import com.aerospike.connect.logging.LoggingConfig
import com.aerospike.connect.logging.LoggingConfigurator
import com.aerospike.connect.metrics.Ticker
import com.aerospike.connect.outbound.io.FilePathResolver
import com.aerospike.connect.outbound.server.ConnectServer
import com.aerospike.connect.serde.SerdeGuiceModule
import com.aerospike.connect.xdr.proxy.config.XdrProxyConfig
import com.aerospike.connect.xdr.proxy.inject.XdrProxyGuiceModule
import com.fasterxml.jackson.databind.ObjectMapper
import com.google.inject.AbstractModule
import com.google.inject.Guice
import com.google.inject.Injector
import com.google.inject.Key
import com.google.inject.name.Names
import mu.KotlinLogging
import org.apache.commons.io.FileUtils
import picocli.CommandLine
import java.io.File
import java.nio.charset.Charset
import java.util.concurrent.Callable
import kotlin.system.exitProcess

@CommandLine.Command(
        name = "aerospike-xdr-proxy",
        description = ["proxies Aerospike records from xdr source to destination"]
)
class XdrProxyServer : Callable<Unit> {

    @CommandLine.Option(
            names = ["-f", "--config-file"],
            description = ["yaml formatted aerospike xdr proxy configuration file"],
            required = true
    )
    /**
     * Required by picocli. A relative path is resolved against the process working directory when
     * it is made absolute below.
     */
    private lateinit var configFile: File

    @CommandLine.Option(
            names = ["-http", "--http"],
            description = ["whether to run a http based server"]
    )
    /**
     * Defaults to tcp. The flag is passed to XdrProxyGuiceModule and otherwise only labels the
     * startup log line.
     */
    private var http: Boolean = false

    @CommandLine.Option(
            names = ["-h", "--help"],
            usageHelp = true,
            description = ["display this help and exit"]
    )
    /**
     * Because usageHelp is set, picocli prints the usage text instead of invoking call().
     */
    private var help = false

    override fun call() {
        LoggingConfigurator(LoggingConfig(), mapOf("io.netty" to "error"))
        val configInjector = createConfigInjector()
        val configYaml = readConfigFile()
        val config = parseConfig(configYaml, configInjector)
        config.validate()
        // The child inherits the serde bindings and the working-directory binding from
        // configInjector.
        val injector = configInjector.createChildInjector(XdrProxyGuiceModule(config, http))
        // instantiate the ticker eagerly
        injector.getInstance(Ticker::class.java)
        val serverType = if (http) "http" else "tcp"
        log.info { "starting $serverType server with config: \n$configYaml" }
        val server = injector.getInstance(ConnectServer::class.java)
        server.start()
    }

    private fun createConfigInjector(): Injector {
        // The path is made absolute first so that a bare name such as proxy.yml still has a parent
        // directory. For example, running from /opt with -f conf/proxy.yml binds /opt/conf.
        val absoluteFile = configFile.absoluteFile
        val workingDir = absoluteFile.parentFile
        return Guice.createInjector(
                SerdeGuiceModule(),
                object : AbstractModule() {
                    override fun configure() {
                        bind(String::class.java)
                                .annotatedWith(
                                        Names.named(
                                                "${FilePathResolver::class.qualifiedName}.workingDirectory"
                                        )
                                ).toInstance(workingDir.absolutePath)
                    }
                }
        )
    }

    /**
     * The file is decoded with the JVM's default charset, not a fixed encoding.
     */
    private fun readConfigFile(): String = FileUtils.readFileToString(
            configFile,
            Charset.defaultCharset()
    )

    private fun parseConfig(configYaml: String, configInjector: Injector): XdrProxyConfig {
        val yamlParser = configInjector.getInstance(Key.get(
                ObjectMapper::class.java,
                Names.named(
                        "${SerdeGuiceModule::class.qualifiedName}.yamlConfigMapper"
                )
        ))
        return yamlParser.readValue(configYaml, XdrProxyConfig::class.java)
    }

    companion object {
        internal val log = KotlinLogging.logger {}
    }
}

fun main(args: Array<String>) {
    try {
        CommandLine.call(XdrProxyServer(), *args)
    } catch (e: Exception) {
        XdrProxyServer.log.error(e) { "Server stopped unexpectedly" }
        Thread.sleep(1000)
        exitProcess(1)
    }
}
