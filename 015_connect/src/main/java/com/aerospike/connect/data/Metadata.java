package com.aerospike.connect.data;

import java.io.Serializable;

/**
 * Record metadata.
 *
 */
public class Metadata implements Serializable {

  private static final long serialVersionUID = 5551965503757583082L;

  /**
   * Record modification count.
   */
  private int generation;

  /**
   * Date record will expire, in seconds since the Unix epoch; 0 if it never expires.
   */
  private int expiry;

  /**
   * Record remaining time-to-live, in seconds.
   */
  private int ttl;

  /**
   * Record last update time.
   */
  private int lut;

  public Metadata(int generation, int timeToLive, int lastUpdateTime) {
    super();
    this.generation = generation;
    this.ttl = timeToLive;
    // Expiry is taken from the clock at construction. Two instances with the same ttl built at
    // different moments get different expiries, which is why equals leaves expiry out.
    this.expiry = ttl2expiry(timeToLive);
    this.lut = lastUpdateTime;
  }

  public int getGeneration() {
    return generation;
  }

  public int getTimeToLive() {
    return ttl;
  }

  public int getExpiryTime() {
    return expiry;
  }

  public int getLastUpdateTime() {
    return lut;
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
    final Metadata other = (Metadata) obj;
    return (this.generation == other.generation
        && this.ttl == other.ttl && this.lut == other.lut);
  }

  /**
   * Convert a time-to-live to an absolute expiry time in seconds. A time-to-live of -1 means the
   * record never expires and yields 0.
   */
  private int ttl2expiry(int ttl) {
    // -1 is the never-expires sentinel and maps to expiry 0.
    if (ttl == -1) {
      return 0;
    }
    // Example: at 1,000,000 seconds since the epoch, a ttl of 3600 gives 1,003,600. The long sum
    // is narrowed to int.
    return (int) ((System.currentTimeMillis() / 1000L) + ttl);
  }
}
