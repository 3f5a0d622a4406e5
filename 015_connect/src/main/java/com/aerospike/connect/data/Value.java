/*
 * Wraps a single database value in one of seven subclasses with final fields, chosen through the
 * static from overloads and fromGeoJSON. Each subclass overrides only the getAs accessor for its
 * own kind, plus getType. Calling any other accessor falls through to the base class and throws a
 * RuntimeException naming the subclass. Each subclass also defines equals and hashCode over its
 * wrapped content, and ListValue and MapValue also keep the order passed at construction.
 */
package com.aerospike.connect.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Base class for all value types in Aerospike.
 *
 */
public abstract class Value implements Serializable {

  private static final long serialVersionUID = 6942429539727086231L;

  public static Value from(String value) {
    return new StringValue(value);
  }

  /**
   * Tags the bytes as BLOB; the two-argument overload is needed when the bytes should carry
   * another particle type.
   */
  public static Value from(byte[] value) {
    return new BlobValue(value, ParticleType.BLOB);
  }

  public static Value from(byte[] value, ParticleType type) {
    return new BlobValue(value, type);
  }

  public static Value from(long value) {
    return new LongValue(value);
  }

  public static Value from(double value) {
    return new DoubleValue(value);
  }

  /**
   * Has its own name because it takes a String just like from(String), yet it yields a GEOJSON
   * value whose getAsString throws.
   */
  public static Value fromGeoJSON(String value) {
    return new GeoJSONValue(value);
  }

  public static Value from(List<?> value, ListOrder order) {
    return new ListValue(value, order);
  }

  /**
   * Defaults to UNORDERED; the order is stored in ListValue but plays no part in its equals or
   * hashCode.
   */
  public static Value from(List<?> value) {
    return new ListValue(value, ListOrder.UNORDERED);
  }

  public static Value from(Map<?, ?> value, MapOrder order) {
    return new MapValue(value, order);
  }

  public static Value from(Map<?, ?> value) {
    return new MapValue(value, MapOrder.UNORDERED);
  }

  /**
   * The default accessors throw. For example, Value.from(5L).getAsString() fails with "Cannot
   * convert LongValue to string", since only StringValue overrides this method.
   */
  public String getAsString() {
    throw new RuntimeException(
        String.format("Cannot convert %s to string", this.getClass().getSimpleName()));
  }

  public long getAsInteger() {
    throw new RuntimeException(
        String.format("Cannot convert %s to integer", this.getClass().getSimpleName()));
  }

  public double getAsDouble() {
    throw new RuntimeException(
        String.format("Cannot convert %s to float", this.getClass().getSimpleName()));
  }

  public byte[] getAsBlob() {
    throw new RuntimeException(
        String.format("Cannot convert %s to blob", this.getClass().getSimpleName()));
  }

  public String getAsGeoJSONString() {
    throw new RuntimeException(
        String.format("Cannot convert %s to GeoJSON string", this.getClass().getSimpleName()));
  }

  public List<?> getAsList() {
    throw new RuntimeException(
        String.format("Cannot convert %s to list", this.getClass().getSimpleName()));
  }

  public Map<?, ?> getAsMap() {
    throw new RuntimeException(
        String.format("Cannot convert %s to map", this.getClass().getSimpleName()));
  }

  /**
   * Each subclass returns a fixed particle type, except BlobValue, which returns the type it was
   * built with.
   */
  public abstract ParticleType getType();

  public static final class StringValue extends Value implements Serializable {

    private static final long serialVersionUID = 3800440599835644001L;
    private final String value;

    StringValue(String value) {
      this.value = value;
    }

    @Override
    public String getAsString() {
      return value;
    }

    @Override
    public ParticleType getType() {
      return ParticleType.STRING;
    }

    @Override
    public String toString() {
      return value;
    }

    /**
     * Requires the exact same class, so a StringValue never equals a GeoJSONValue that holds the
     * same text.
     */
    @Override
    public boolean equals(Object other) {
      return other != null && getClass().equals(other.getClass())
          && value.equals(((StringValue) other).value);
    }

    @Override
    public int hashCode() {
      return value.hashCode();
    }

  }

  public static final class LongValue extends Value implements Serializable {

    private static final long serialVersionUID = -4111109753414011853L;

    private final long value;

    LongValue(long value) {
      this.value = value;
    }

    @Override
    public long getAsInteger() {
      return value;
    }

    @Override
    public ParticleType getType() {
      return ParticleType.INTEGER;
    }

    @Override
    public String toString() {
      return Long.toString(value);
    }

    @Override
    public boolean equals(Object other) {
      return other != null && getClass().equals(other.getClass())
          && value == ((LongValue) other).value;
    }

    @Override
    public int hashCode() {
      // Folds the high 32 bits into the low ones, the same formula as Long.hashCode; for example,
      // 1L << 32 hashes to 1.
      return (int) (value ^ (value >>> 32));
    }

  }

  public static final class DoubleValue extends Value implements Serializable {

    private static final long serialVersionUID = -6063858433470131795L;

    private final double value;

    DoubleValue(double value) {
      this.value = value;
    }

    @Override
    public double getAsDouble() {
      return value;
    }

    @Override
    public ParticleType getType() {
      return ParticleType.DOUBLE;
    }

    @Override
    public String toString() {
      return Double.toString(value);
    }

    @Override
    public boolean equals(Object other) {
      return other != null && getClass().equals(other.getClass())
          && value == ((DoubleValue) other).value;
    }

    @Override
    public int hashCode() {
      // Hashes the raw IEEE bit pattern, folded the same way as in LongValue, which matches
      // Double.hashCode.
      long bits = Double.doubleToLongBits(value);
      return (int) (bits ^ (bits >>> 32));
    }

  }

  public static final class BlobValue extends Value implements Serializable {

    private static final long serialVersionUID = -8522067308119191531L;

    private final byte[] value;
    private final ParticleType type;

    /**
     * Defaults the type to BLOB; the from factories both go through the two-argument constructor
     * instead.
     */
    BlobValue(byte[] value) {
      this.value = value;
      this.type = ParticleType.BLOB;
    }

    BlobValue(byte[] value, ParticleType type) {
      this.value = value;
      this.type = type;
    }

    @Override
    public byte[] getAsBlob() {
      return value;
    }

    @Override
    public ParticleType getType() {
      return type;
    }

    @Override
    public String toString() {
      return value.toString();
    }


    @Override
    public boolean equals(Object obj) {
      if (obj == null) {
        return false;
      }
      if (this == obj) {
        return true;
      }
      if (!getClass().equals(obj.getClass())) {
        return false;
      }
      final BlobValue other = (BlobValue) obj;

      // Content and type must both match, so the same bytes tagged with different types are
      // unequal; hashCode uses only the bytes, which equal blobs still share.
      return Arrays.equals(this.value, other.value)
          && this.type == other.type;
    }


    @Override
    public int hashCode() {
      return Arrays.hashCode(value);
    }

  }

  public static final class GeoJSONValue extends Value implements Serializable {

    private static final long serialVersionUID = -6653732665770221328L;

    private final String value;

    GeoJSONValue(String value) {
      this.value = value;
    }

    @Override
    public String getAsGeoJSONString() {
      return value;
    }

    @Override
    public ParticleType getType() {
      return ParticleType.GEOJSON;
    }

    @Override
    public String toString() {
      return value;
    }

    @Override
    public boolean equals(Object other) {
      return other != null && getClass().equals(other.getClass())
          && value.equals(((GeoJSONValue) other).value);
    }

    @Override
    public int hashCode() {
      return value.hashCode();
    }

  }

  public static final class ListValue extends Value implements Serializable {

    private static final long serialVersionUID = -9131902566439717116L;

    private final List<?> value;
    private final ListOrder order;

    /**
     * Keeps the caller's list by reference, so later changes to it show through getAsList, equals
     * and hashCode.
     */
    ListValue(List<?> value, ListOrder order) {
      this.value = value;
      this.order = order;
    }

    public ListOrder getOrder() {
      return order;
    }

    @Override
    public List<?> getAsList() {
      return value;
    }

    @Override
    public ParticleType getType() {
      return ParticleType.LIST;
    }

    @Override
    public String toString() {
      return value.toString();
    }

    @Override
    public boolean equals(Object other) {
      // Compares only the list contents through List.equals, so ordered and unordered wrappers
      // around equal lists are equal.
      return other != null && getClass().equals(other.getClass())
          && value.equals(((ListValue) other).value);
    }

    @Override
    public int hashCode() {
      return value.hashCode();
    }

  }

  public static final class MapValue extends Value implements Serializable {

    private static final long serialVersionUID = 2778851241513400471L;

    private final Map<?, ?> value;
    private final MapOrder order;

    /**
     * Like ListValue, keeps the caller's map by reference together with its order.
     */
    MapValue(Map<?, ?> value, MapOrder order) {
      this.value = value;
      this.order = order;
    }

    public MapOrder getOrder() {
      return order;
    }

    @Override
    public Map<?, ?> getAsMap() {
      return value;
    }

    @Override
    public ParticleType getType() {
      return ParticleType.MAP;
    }

    @Override
    public String toString() {
      return value.toString();
    }

    @Override
    public boolean equals(Object other) {
      // Uses Map.equals on the contents alone and ignores the map order, consistent with hashCode
      // below.
      return other != null && getClass().equals(other.getClass())
          && value.equals(((MapValue) other).value);
    }

    @Override
    public int hashCode() {
      return value.hashCode();
    }

  }

}
