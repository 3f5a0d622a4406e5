/*
 * Contract for a route: its kind plus a destination of type T.
 */
package com.aerospike.connect.outbound.routing;

import lombok.NonNull;

public interface OutboundRoute<T> {

    @NonNull
    OutboundRouteType getRouteType();

    @NonNull
    T getRoute();
}
