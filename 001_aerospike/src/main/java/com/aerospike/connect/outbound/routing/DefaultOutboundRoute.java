/*
 * Immutable route pairing a route type with a destination of any type T. Lombok generates the
 * two-argument constructor, value-based equals and hashCode over both fields, and toString.
 */
package com.aerospike.connect.outbound.routing;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

@RequiredArgsConstructor
@EqualsAndHashCode
@ToString
public class DefaultOutboundRoute<T> implements OutboundRoute<T> {

    /**
     * Lombok null-checks both fields in the generated constructor, so the getters never return
     * null.
     */
    @NonNull
    private final OutboundRouteType type;

    @NonNull
    private final T route;

    @NonNull
    @Override
    public OutboundRouteType getRouteType() {
        return type;
    }

    @NonNull
    @Override
    public T getRoute() {
        return route;
    }
}
