// Stand-in for the Aerospike Java client class com.aerospike.client.async.NettyEventLoops, kept in memory in this process.
// Wraps each netty event loop of the group in an EventLoop that runs the stand-in's commands.
package com.aerospike.client.async;

import io.netty.channel.EventLoopGroup;
import io.netty.util.concurrent.EventExecutor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class NettyEventLoops implements EventLoops {
    private final EventPolicy policy;
    private final EventLoopGroup group;
    private final EventLoop[] eventLoops;
    private final AtomicInteger next = new AtomicInteger();

    public NettyEventLoops(EventPolicy policy, EventLoopGroup group) {
        this.policy = policy;
        this.group = group;
        List<EventLoop> loops = new ArrayList<>();
        for (EventExecutor executor : group) {
            loops.add(new EventLoop(executor, loops.size()));
        }
        this.eventLoops = loops.toArray(new EventLoop[0]);
    }

    @Override
    public EventLoop[] getArray() {
        return eventLoops;
    }

    @Override
    public int getSize() {
        return eventLoops.length;
    }

    @Override
    public EventLoop get(int index) {
        return eventLoops[index];
    }

    @Override
    public EventLoop next() {
        return eventLoops[Math.floorMod(next.getAndIncrement(), eventLoops.length)];
    }

    /** Shuts the netty group down. */
    @Override
    public void close() {
        group.shutdownGracefully(0, 2, TimeUnit.SECONDS);
    }

    @Override
    public String toString() {
        return "NettyEventLoops[" + eventLoops.length + " loops, maxCommandsInProcess=" + policy.maxCommandsInProcess + "]";
    }
}
