/*
 * Carries one record change: the operation, the key it applies to and, for updates, the new
 * record. The constructor is private, so instances come only from the two static factories. A
 * delete always has a null record, and an update has whatever record the caller passed. Equality
 * compares operation, then key, then record.
 */
package com.aerospike.connect.data;

import java.io.Serializable;

/**
 * A data change event.
 *
 */
public class Message implements Serializable {

    private static final long serialVersionUID = -3382468082097018609L;

    /**
     * Distinguishes the two kinds of change; equals compares it by identity, since enum constants
     * are singletons.
     */
    public static enum Operation {
        /**
         * Record has been deleted
         */
        Delete,
        /**
         * Record has been updated.
         */
        Update
    }

    /**
     * Builds a delete event with no record, so getRecord returns null for it.
     */
    public static Message newDeleteMessage(Key key) {
        return new Message(Operation.Delete, key, null);
    }

    public static Message newUpdateMessage(Key key, Record record) {
        return new Message(Operation.Update, key, record);
    }

    private Operation op;
    private Key key;
    private Record record;

    private Message(Operation op, Key key, Record record) {
        super();
        this.op = op;
        this.key = key;
        this.record = record;
    }

    public Operation getOperation() {
        return op;
    }

    public Key getKey() {
        return key;
    }

    public Record getRecord() {
        return record;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj == null) {
            return false;
        }
        
        if (this == obj) {
            return true;
        }
        
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Message other = (Message) obj;
        if (this.op != other.op) {
            return false;
        }
        if (!this.key.equals(other.key)) {
            return false;
        }
        // Two deletes for equal keys reach here with null records on both sides and count as
        // equal.
        if (this.record == null && other.record == null) {
            return true;
        }
        
        return this.record.equals(other.record);
    }
}
