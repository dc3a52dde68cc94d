package com.prirarix.pctool.touchpoint.utils;

import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * LogUtils is to encapsulate the SLF4J logger and also prints each message to the console
 */
public class LogUtils {

    private static final Logger LOGGER = LoggerFactory.getLogger(LogUtils.class);

    private LogUtils() {
    }

    /**
     * trace level logging
     *
     * @param message message with place holder like "xxxxx{}xxxxx"
     * @param args    place holder arguments
     */
    public static void trace(String message, Object... args) {
        // SLF4J treats a trailing Throwable as the exception, but the console copy substitutes it
        // as text.
        LOGGER.trace(message, args);
        formatAndPrint(message, args);

    }

    /**
     * debug level logging
     *
     * @param message message with place holder like "xxxxx{}xxxxx"
     * @param args    place holder arguments
     */
    public static void debug(String message, Object... args) {
        LOGGER.debug(message, args);
        formatAndPrint(message, args);
    }

    /**
     * error level logging
     *
     * @param message message with place holder like "xxxxx{}xxxxx"
     * @param args    place holder arguments
     */
    public static void error(String message, Object... args) {
        LOGGER.error(message, args);
        formatAndPrint(message, args);
    }

    /**
     * info level logging
     *
     * @param message message with place holder like "xxxxx{}xxxxx"
     * @param args    place holder arguments
     */
    public static void info(String message, Object... args) {
        LOGGER.info(message, args);
        formatAndPrint(message, args);
    }

    /**
     * warn level logging
     *
     * @param message message with place holder like "xxxxx{}xxxxx"
     * @param args    place holder arguments
     */
    public static void warn(String message, Object... args) {
        LOGGER.warn(message, args);
        formatAndPrint(message, args);
    }

    /**
     * Console copy is built here and printed whatever the SLF4J level, so it shows even when the
     * logger drops the message.
     */
    private static String formatAndPrint(String message, Object... args) {
        // A null message skips substitution and prints "null"; a null args array prints the raw
        // template.
        if (message != null && args != null) {
            for (Object arg : args) { // make logs to be printed in command line
                // Quoting stops "$" or "\" in an argument from being read as a group reference or
                // escape; a null argument becomes "null". Each pass fills the leftmost remaining
                // "{}", so args fill placeholders in order and extra args are dropped.
                message = message.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(arg)));
            }
        }
        System.out.println(message);
        return message;
    }
}
