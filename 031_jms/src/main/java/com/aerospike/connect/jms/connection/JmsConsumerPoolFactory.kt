/*
 * Guice assisted factory: the named @Assisted arguments fill the matching JmsConsumerPool
 * constructor parameters.
 */
package com.aerospike.connect.jms.connection

import com.google.inject.assistedinject.Assisted

interface JmsConsumerPoolFactory {
    fun createConsumerPool(
        @Assisted("destination") destination: JmsStore,
        @Assisted("poolSize") poolSize: Int
    ): JmsConsumerPool
}
