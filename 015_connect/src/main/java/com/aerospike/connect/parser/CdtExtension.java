/*
 * Holds the type byte read from a leading CDT extension element.
 */
package com.aerospike.connect.parser;

class CdtExtension {

    byte type;

    public CdtExtension(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }
}
