package com.ai.ipu.basic.util;

/**
 * Stand-in for the maker's exception class, which is not served.
 */
public class IpuException extends RuntimeException {
    public IpuException(String message) {
        super(message);
    }
}
