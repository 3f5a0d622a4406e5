// Stand-in for the Aerospike Java client class com.aerospike.client.ResultCode, kept in memory in this process.
// Only the result codes this stand-in uses, with the real protocol numbers.
package com.aerospike.client;

public final class ResultCode {
    public static final int SERIALIZE_ERROR = -10;
    public static final int PARSE_ERROR = -2;
    public static final int OK = 0;
    public static final int KEY_NOT_FOUND_ERROR = 2;
    public static final int GENERATION_ERROR = 3;
    public static final int PARAMETER_ERROR = 4;
    public static final int KEY_EXISTS_ERROR = 5;
    public static final int BIN_TYPE_ERROR = 12;
    public static final int FILTERED_OUT = 27;

    private ResultCode() {
    }
}
