/*
 * Logs debug diagnostics about whether Netty's native epoll transport can work in this process. It
 * records system properties, environment variables, temp dir permissions and contents, a manual
 * native library load, the code source of Netty classes, and whether an EpollEventLoopGroup can be
 * built. logStats wraps each step in safeTry, so a step that throws is logged under its
 * description and the remaining steps still run. Environment variables and system properties are
 * logged in full.
 */
package com.aerospike.connect.kafka.inbound

import com.aerospike.connect.logging.KotlinLogging
import io.netty.buffer.ByteBufUtil
import io.netty.channel.epoll.Epoll
import io.netty.channel.epoll.EpollEventLoopGroup
import io.netty.channel.epoll.Native
import io.netty.util.internal.NativeLibraryLoader
import io.netty.util.internal.PlatformDependent
import io.netty.util.internal.SystemPropertyUtil
import java.util.Locale

class DebugNettyClassLoading {
    companion object {
        private val log = KotlinLogging.logger { }

        fun logStats() {
            safeTry("System properties") { logSystemProperties() }
            safeTry("Environment variables") { logEnvironmentVariables() }
            safeTry("Temp dir permissions") { logTmpDirStats() }
            safeTry("Load native library") { loadNativeLibrary() }
            safeTry("Netty stats") { logNettyJarLocation() }
            safeTry("Epoll") { logEpollStats() }
        }

        private fun safeTry(description: String, action: () -> Unit) {
            // runCatching catches any Throwable, including errors such as UnsatisfiedLinkError,
            // and only logs it.
            runCatching(action).onFailure { log.debug(it) { description } }
        }

        private fun logTmpDirStats() {
            val tmp = PlatformDependent.tmpdir()
            log.debug { "tmp:${tmp.absolutePath} read:${tmp.canRead()} write:${tmp.canWrite()} execute:${tmp.canExecute()}" }

            val builder = StringBuilder()
            // listFiles returns null when the path is not a readable directory, and the list is
            // then logged empty.
            tmp.listFiles()?.forEach {
                builder.append("${it.name}, ")
            }
            log.debug { "Temp files - $builder" }
        }

        private fun logEnvironmentVariables() {
            log.debug { "Environment variables ${System.getenv()} " }
        }

        private fun logSystemProperties() {
            log.debug { "System properties ${System.getProperties()}" }
        }

        private fun logNettyJarLocation() {
            logClassStats(ByteBufUtil::class.java)
        }

        private fun logClassStats(clazz: Class<*>) {
            // The protection domain shows the code source, which tells which jar the class was
            // loaded from.
            log.debug { "$clazz ${clazz.protectionDomain}" }
        }

        private fun logEpollStats() {
            logEpollAvailability()
            logClassStats(EpollEventLoopGroup::class.java)
            logEpollInstantiation()
        }

        private fun logEpollInstantiation() {
            // Nullable so that finally shuts down only a group whose constructor succeeded.
            var group: EpollEventLoopGroup? = null
            try {
                group = EpollEventLoopGroup(1)
                log.debug { "EpollEventLoopGroup creation successful" }
            } catch (t: Throwable) {
                log.debug(t) { "Failed to instantiate EpollEventLoopGroup" }
            } finally {
                group?.shutdownGracefully()
            }
        }

        private fun logEpollAvailability() {
            val available = Epoll.isAvailable()
            log.debug { "Epoll available: $available" }

            if (!available) {
                // Logs only the cause's message; any stack trace is not shown.
                Epoll.unavailabilityCause().let {
                    log.debug { "Epoll unavailable cause: ${it.message}" }
                }
            }
        }

        /**
         * Tries to load the native epoll library the way [Native] does.
         */
        private fun loadNativeLibrary() {
            val name = SystemPropertyUtil.get("os.name").lowercase(Locale.UK).trim()
            log.debug { "OS name=$name" }

            // On non-Linux systems this throws, and safeTry logs it under "Load native library".
            if (!name.startsWith("linux")) {
                throw IllegalStateException("Only supported on Linux")
            }

            val staticLibName = "netty_transport_native_epoll"
            // For example, a normalized arch of "x86_64" gives
            // "netty_transport_native_epoll_x86_64".
            val sharedLibName = staticLibName + '_' + PlatformDependent.normalizedArch()
            val cl = PlatformDependent.getClassLoader(Native::class.java)

            log.debug { "Native libraries static=$staticLibName, shared=$sharedLibName, classloader=$cl" }

            // Prefer the shared library, fall back to the static one.
            if (!loadNettyLibrary(sharedLibName, cl!!)) {
                // Runs only when the shared-library attempt returned false.
                loadNettyLibrary(staticLibName, cl)
            }
        }

        /**
         * Loads a library through [NativeLibraryLoader], returning whether it succeeded.
         */
        private fun loadNettyLibrary(name: String, cl: ClassLoader): Boolean {
            // Failures become false, so the caller can try the fallback name instead of aborting.
            return runCatching {
                log.debug { "Loading native library: $name" }
                NativeLibraryLoader.load(name, cl)
                log.debug { "Successfully loaded native library: $name" }
                true
            }.onFailure { log.debug(it) { "Failed to load native library: $name" } }.getOrDefault(false)
        }
    }
}
