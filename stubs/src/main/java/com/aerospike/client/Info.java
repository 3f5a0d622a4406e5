// Stand-in for the Aerospike Java client class com.aerospike.client.Info, kept in memory in this process.
// Answers info commands as the in-memory server: an Enterprise edition whose feature-key
// enables no feature (a licence check that always refuses).
package com.aerospike.client;

import com.aerospike.client.cluster.Node;
import com.aerospike.client.policy.InfoPolicy;

public final class Info {
    private Info() {
    }

    public static String request(InfoPolicy policy, Node node, String command) {
        return switch (command) {
            case "edition" -> "Aerospike Enterprise Edition";
            case "feature-key" -> "serial-number=0;feature-key-version=2";
            default -> "";
        };
    }
}
