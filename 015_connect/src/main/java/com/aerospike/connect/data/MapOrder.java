package com.aerospike.connect.data;

/**
 * Map storage order.
 * 
 */
public enum MapOrder {

  /**
   * Map key order is not defined.
   */
  UNKNOWN(-1),

  /**
   * Map is not ordered. This is the default.
   */
  UNORDERED(0),

  /**
   * Order map by key.
   */
  KEY(1),

  /**
   * Order map by key, then value.
   */
  KEY_VALUE(3);

  private final byte byteValue;

  private MapOrder(int byteValue) {
    this.byteValue = (byte) byteValue;
  }

  public byte asByte() {
    return byteValue;
  }

  /**
   * Only 0, 1 and 3 are recognised; 2 and every other byte, -1 included, yield UNKNOWN.
   */
  public static MapOrder fromByte(byte order) {
    switch (order) {
      case (byte) 0:
        return UNORDERED;
      case (byte) 1:
        return KEY;
      case (byte) 3:
        return KEY_VALUE;
      default:
        return UNKNOWN;
    }
  }
}
