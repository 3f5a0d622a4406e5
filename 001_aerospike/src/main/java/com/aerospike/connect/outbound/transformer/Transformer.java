/*
 * Takes a change-notification record and returns a record; implementations may throw any
 * exception.
 */
package com.aerospike.connect.outbound.transformer;

import com.aerospike.connect.outbound.ChangeNotificationRecord;

import lombok.NonNull;

public interface Transformer {
    ChangeNotificationRecord transform(@NonNull ChangeNotificationRecord record) throws Exception;
}
