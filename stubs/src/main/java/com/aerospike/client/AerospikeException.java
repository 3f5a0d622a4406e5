// Stand-in for the Aerospike Java client class com.aerospike.client.AerospikeException, kept in memory in this process.
package com.aerospike.client;

public class AerospikeException extends RuntimeException {
    private final int resultCode;

    public AerospikeException(int resultCode) {
        this(resultCode, null);
    }

    public AerospikeException(int resultCode, String message) {
        super(describe(resultCode, message));
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }

    /**
     * Only nine result codes get a name here and any other gets plain "Error", while the real
     * client describes each code through ResultCode.getResultString.
     */
    private static String describe(int resultCode, String message) {
        String name = switch (resultCode) {
            case ResultCode.SERIALIZE_ERROR -> "Serialize error";
            case ResultCode.PARSE_ERROR -> "Parse error";
            case ResultCode.OK -> "Success";
            case ResultCode.KEY_NOT_FOUND_ERROR -> "Key not found";
            case ResultCode.GENERATION_ERROR -> "Generation error";
            case ResultCode.PARAMETER_ERROR -> "Parameter error";
            case ResultCode.KEY_EXISTS_ERROR -> "Key already exists";
            case ResultCode.BIN_TYPE_ERROR -> "Bin type error";
            case ResultCode.FILTERED_OUT -> "Transaction filtered out";
            default -> "Error";
        };
        return "Error " + resultCode + ": " + (message != null ? message : name);
    }

    /** Value could not be serialized for the server. */
    public static final class Serialize extends AerospikeException {
        public Serialize(String message) {
            super(ResultCode.SERIALIZE_ERROR, message);
        }
    }

    /** Reply from the server could not be parsed. */
    public static final class Parse extends AerospikeException {
        public Parse(String message) {
            super(ResultCode.PARSE_ERROR, message);
        }
    }
}
