/*
 * Passes screen messages on to Logger: plain messages depend on its enabled switch, and errors are
 * always written.
 */
package com.garvevio.opensdk.util;

/**
 * The name the screens log under; the logging itself is Logger's.
 */
public class GarveVioLogger {
    public static void log(String message) {
        Logger.log(message);
    }

    public static void logError(String message) {
        Logger.error(message);
    }
}
