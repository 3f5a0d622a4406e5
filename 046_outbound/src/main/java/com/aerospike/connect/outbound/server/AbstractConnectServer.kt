/*
 * Base server whose close shuts down, in list order, each subclass-set delegate that is
 * AutoCloseable.
 */
package com.aerospike.connect.outbound.server

import com.aerospike.connect.outbound.delegate.ConnectDelegate

abstract class AbstractConnectServer : ConnectServer {
    /**
     * Subclasses must assign this before close runs, or the lateinit access throws.
     */
    protected lateinit var connectDelegates: List<ConnectDelegate>

    @Throws(Exception::class)
    override fun close() {
        connectDelegates.forEach { delegate ->
            if (delegate is AutoCloseable) {
                delegate.close()
            }
        }
    }
}
