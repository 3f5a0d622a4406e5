/*
 * Maps field type bytes 0, 1, 2 and 4 to named constants; fromByte sends any other byte, such as
 * 3, to UNKNOWN, whose own byte is -1.
 */
package com.aerospike.connect.parser;

enum FieldType {
    UNKNOWN(-1),
    NAMESPACE(0),
    SET(1),
    KEY(2),
    DIGEST_RIPE(4);

    private byte type;

    private FieldType(int type) {
        this.type = (byte) type;
    }

    public byte getType() {
        return type;
    }

    public static FieldType fromByte(byte type) {
        switch (type) {
            case 0: return NAMESPACE;
            case 1: return SET;
            case 2: return KEY;
            case 4: return DIGEST_RIPE;
            default: return UNKNOWN;
        }
    }
}
