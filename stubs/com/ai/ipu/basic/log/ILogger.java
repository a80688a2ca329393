package com.ai.ipu.basic.log;

/**
 * Stand-in for the maker's logger interface, which is not served: only the member this library calls.
 */
public interface ILogger {
    void error(String message);
}
