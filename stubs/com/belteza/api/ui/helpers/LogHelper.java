package com.belteza.api.ui.helpers;

/**
 * Stand-in for the host application's error log: writes to standard error.
 */
public class LogHelper {
    public static void logError(Class<?> source, StackTraceElement[] trace) {
        System.err.println("Error in " + source.getName());
        for (StackTraceElement element : trace) {
            System.err.println("\tat " + element);
        }
    }
}
