package com.aerospike.connect.data;

/**
 * Sort order for list.
 * 
 */
public enum ListOrder {

  /**
   * List sort order is not defined.
   */
  UNKNOWN(-1),

  /**
   * List is not ordered. This is the default.
   */
  UNORDERED(0),

  /**
   * List is ordered.
   */
  ORDERED(1);

  private final byte byteValue;

  private ListOrder(int byteValue) {
    // Stored narrowed to a byte, so UNKNOWN's -1 is kept as the byte 0xFF.
    this.byteValue = (byte) byteValue;
  }

  public byte asByte() {
    return byteValue;
  }

  /**
   * Only 0 and 1 are recognised; every other byte, -1 included, yields UNKNOWN.
   */
  public static ListOrder fromByte(byte order) {
    switch (order) {
      case (byte) 0:
        return UNORDERED;
      case (byte) 1:
        return ORDERED;
      default:
        return UNKNOWN;
    }
  }
}
