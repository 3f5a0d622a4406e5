/*
 * Identifies a database record by namespace, set and digest bytes, optionally carrying the user
 * key value it came from. Equality compares namespace and set with equals, the digest by content
 * and the user key null-safely. The hash mixes namespace, set and digest content but leaves out
 * the user key, so keys that are equal still hash alike.
 */
package com.aerospike.connect.data;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A unique identifier to a record in an Aerospike database.
 *
 */
public class Key implements Serializable {

  private static final long serialVersionUID = 2901118156985920548L;

  /**
   * Namespace name.
   */
  private String namespace;

  /**
   * Set name.
   */
  private String set;

  /**
   * Digest value.
   */
  private byte[] digest;

  /**
   * User key value, may be null.
   */
  private Value userKey;

  /**
   * Stores the arguments as given; the digest array is kept by reference, so later changes to it
   * by the caller show through getDigest, equals and hashCode.
   */
  public Key(String namespace, String set, byte[] digest, Value userKey) {
    super();
    this.namespace = namespace;
    this.set = set;
    this.digest = digest;
    this.userKey = userKey;
  }

  /**
   * Delegates with a null user key, which equals then matches only against another null user key.
   */
  public Key(String namespace, String set, byte[] digest) {
    this(namespace, set, digest, null);
  }

  public String getNamespace() {
    return namespace;
  }

  public String getSet() {
    return set;
  }

  public byte[] getDigest() {
    return digest;
  }

  public Value getUserKey() {
    return userKey;
  }

  @Override
  public String toString() {
    return "Key [namespace=" + namespace + ", set=" + set + ", userKey=" + userKey + ", digest="
        + digest + "]";
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    final Key other = (Key) obj;
    if (!this.namespace.equals(other.namespace)) {
      return false;
    }
    if (!this.set.equals(other.set)) {
      return false;
    }
    // Arrays.equals compares the digest bytes, so two keys built from separate but identical
    // arrays are equal.
    if (!Arrays.equals(this.digest, other.digest)) {
      return false;
    }

    return Objects.equals(this.userKey, other.userKey);
  }

  @Override
  public int hashCode() {
    // Multiplying the namespace and set hash by 31 before adding the digest hash keeps keys that
    // share namespace and set but differ in digest apart.
    return 31 * Objects.hash(namespace, set) + Arrays.hashCode(digest);
  }

}
