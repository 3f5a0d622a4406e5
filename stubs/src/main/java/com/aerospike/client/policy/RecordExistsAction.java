// Stand-in for the Aerospike Java client class com.aerospike.client.policy.RecordExistsAction, kept in memory in this process.
package com.aerospike.client.policy;

public enum RecordExistsAction {
    /** Create or merge bins into the record. */
    UPDATE,
    /** Merge bins into an existing record; fail if missing. */
    UPDATE_ONLY,
    /** Create or replace all bins of the record. */
    REPLACE,
    /** Replace all bins of an existing record; fail if missing. */
    REPLACE_ONLY,
    /** Create the record; fail if it exists. */
    CREATE_ONLY
}
