// Stand-in for the Aerospike Java client class com.aerospike.client.policy.TlsPolicy, kept in memory in this process.
package com.aerospike.client.policy;

import java.math.BigInteger;
import javax.net.ssl.SSLContext;

public class TlsPolicy {
    public SSLContext context;
    public String[] protocols = {"TLSv1.2"};
    public String[] ciphers;
    public BigInteger[] revokeCertificates;
    public boolean forLoginOnly;
}
