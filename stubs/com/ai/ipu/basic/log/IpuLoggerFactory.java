package com.ai.ipu.basic.log;

import java.util.logging.Logger;

/**
 * Stand-in for the maker's logger factory, which is not served: hands on to java.util.logging.
 */
public class IpuLoggerFactory {
    public static ILogger createLogger(Class<?> clazz) {
        Logger logger = Logger.getLogger(clazz.getName());
        return logger::severe;
    }
}
