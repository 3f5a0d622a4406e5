// Stand-in for the Aerospike Java client interface com.aerospike.client.async.EventLoops, kept in memory in this process.
package com.aerospike.client.async;

import java.io.Closeable;

public interface EventLoops extends Closeable {
    EventLoop[] getArray();

    int getSize();

    EventLoop get(int index);

    EventLoop next();

    @Override
    void close();
}
