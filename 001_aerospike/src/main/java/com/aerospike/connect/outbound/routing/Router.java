/*
 * Picks the outbound route for a change-notification record; may throw any exception.
 */
package com.aerospike.connect.outbound.routing;

import com.aerospike.connect.outbound.ChangeNotificationRecord;

import lombok.NonNull;

public interface Router<T> {
    OutboundRoute<T> getRoute(@NonNull ChangeNotificationRecord record) throws Exception;

}
