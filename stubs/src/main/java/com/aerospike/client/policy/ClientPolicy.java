// Stand-in for the Aerospike Java client class com.aerospike.client.policy.ClientPolicy, kept in memory in this process.
package com.aerospike.client.policy;

import com.aerospike.client.async.EventLoops;
import java.util.Map;

public class ClientPolicy {
    public String user;
    public String password;
    public AuthMode authMode = AuthMode.INTERNAL;
    public TlsPolicy tlsPolicy;
    public Map<String, String> ipMap;
    public boolean useServicesAlternate;
    public String clusterName;
    public boolean rackAware;
    public int rackId;
    public int minConnsPerNode;
    public int maxConnsPerNode = 100;
    public int asyncMinConnsPerNode;
    public int asyncMaxConnsPerNode = 100;
    public int connPoolsPerNode = 1;
    public String appId;
    public EventLoops eventLoops;
}
