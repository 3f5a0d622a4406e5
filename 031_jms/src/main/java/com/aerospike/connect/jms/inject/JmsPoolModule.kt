/*
 * Guice module that turns constructor values into bindings: the provider config, acknowledge mode
 * and transacted flag become named or plain instances. Connection is served by
 * JmsConnectionProvider, JmsConsumerPoolFactory gets a generated assisted-inject implementation,
 * and a singleton named MBassador event bus is provided.
 */
package com.aerospike.connect.jms.inject

import com.aerospike.connect.jms.config.JmsProviderConfig
import com.aerospike.connect.jms.connection.JmsConnectionProvider
import com.aerospike.connect.jms.connection.JmsConsumerPoolFactory
import com.aerospike.connect.logging.KotlinLogging
import com.google.inject.AbstractModule
import com.google.inject.Provides
import com.google.inject.assistedinject.FactoryModuleBuilder
import com.google.inject.name.Named
import com.google.inject.name.Names

import jakarta.inject.Singleton

import javax.jms.Connection

import net.engio.mbassy.bus.MBassador
import net.engio.mbassy.bus.error.IPublicationErrorHandler

class JmsPoolModule(
  private val jmsProviderConfig: JmsProviderConfig,
  private val acknowledgeMode: Int,
  private val transacted: Boolean
) : AbstractModule() {
  companion object {
    const val SESSION_ACKNOWLEDGE_MODE = "com.aerospike.connect.jms.inject.JmsPoolModule.SESSION_ACKNOWLEDGE_MODE"
    const val SESSION_IS_TRANSACTED = "com.aerospike.connect.jms.inject.JmsPoolModule.SESSION_IS_TRANSACTED"
    const val POOL_EVENT_BUS = "com.aerospike.connect.jms.inject.JmsPoolModule.POOL_EVENT_BUS"
  }

  override fun configure() {
    // No scope is set, so each Connection injection calls the provider again.
    bind(Connection::class.java)
      .toProvider(JmsConnectionProvider::class.java)
    // Created at start: a factory class that cannot give connections is refused there.
    bind(JmsConnectionProvider::class.java).asEagerSingleton()

    // Guice keys treat primitive and boxed types alike, so Boolean or boolean points match.
    bind(Boolean::class.java)
      .annotatedWith(Names.named(SESSION_IS_TRANSACTED))
      .toInstance(transacted)

    bind(Int::class.java)
      .annotatedWith(Names.named(SESSION_ACKNOWLEDGE_MODE))
      .toInstance(acknowledgeMode)

    bind(JmsProviderConfig::class.java)
      .toInstance(jmsProviderConfig)

    // The factory implementation is generated, passing its method arguments as assisted
    // parameters.
    install(
      FactoryModuleBuilder()
        .build(JmsConsumerPoolFactory::class.java)
    )
  }

  @Provides
  @Singleton
  @Named(POOL_EVENT_BUS)
  fun getEventBus(): MBassador<Any> {
    val log = KotlinLogging.logger("EventBus")
    return MBassador(
      IPublicationErrorHandler {
        // Publication errors are logged with their cause and message.
        log.error(it.cause) { it.message }
      }
    )
  }
}
