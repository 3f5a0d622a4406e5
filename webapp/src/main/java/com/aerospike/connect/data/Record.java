/*
 * Holds a record's bins and metadata as a value whose equality covers both.
 */
package com.aerospike.connect.data;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * The bins of a written record, in message order, with its metadata.
 */
public class Record implements Serializable {
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, Value> bins;
	private final XdrRecordMetadata meta;

	public Record(LinkedHashMap<String, Value> bins, XdrRecordMetadata meta) {
		// The caller's map is kept, not copied, so later changes to it show in this record and in
		// its hash.
		this.bins = bins;
		this.meta = meta;
	}

	public LinkedHashMap<String, Value> getBins() {
		return bins;
	}

	public XdrRecordMetadata getMetadata() {
		return meta;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final Record other = (Record) obj;
		// Metadata may be null on either side, which Objects.equals allows.
		return bins.equals(other.bins) && Objects.equals(meta, other.meta);
	}

	@Override
	public int hashCode() {
		// Only the bins are hashed, which stays consistent with equals because equal records
		// always have equal bins.
		return bins.hashCode();
	}
}
