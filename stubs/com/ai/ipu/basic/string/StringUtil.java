package com.ai.ipu.basic.string;

/**
 * Stand-in for the maker's string utility, which is not served: only the member this library calls.
 */
public class StringUtil {
    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
