/*
 * Sends console debug, log and error calls to SLF4J at the matching level, and also hands debug
 * arguments to the debug consumer shared through NullConsole.
 */
package com.prirarix.pctool.crt.context;

import cn.hutool.core.text.CharSequenceUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SimpleConsole extends NullConsole {
    private static final Logger logger = LoggerFactory.getLogger(SimpleConsole.class);

    public static final SimpleConsole INSTANCE = new SimpleConsole();

    protected SimpleConsole() {
    }

    @Override
    public void debug(Object... params) {
        if (params == null) {
            logger.debug("null");
        } else if (logger.isDebugEnabled()) {
            // One "{} " per argument, so three arguments give "{} {} {} " and print
            // space-separated; the level check skips building the pattern when debug is off.
            logger.debug(CharSequenceUtil.repeat("{} ",params.length), params);
        }
        // The consumer runs even when debug logging is off, and receives null if params was null;
        // its exceptions are only logged as warnings.
        if (DEBUG_CONSUMER == null) {
            return;
        }
        try {
            DEBUG_CONSUMER.accept(params);
        } catch (Exception e) {
            logger.warn("SimpleConsole.debug error", e);
        }
    }

    @Override
    public void log(Object... params) {
        if (params == null) {
            logger.info("null");
        } else if (logger.isInfoEnabled()) {
            logger.info(CharSequenceUtil.repeat("{} ",params.length), params);
        }
    }

    @Override
    public void error(Object... params) {
        if (params == null) {
            logger.error("null");
        } else if (logger.isErrorEnabled()) {
            logger.error(CharSequenceUtil.repeat("{} ",params.length), params);
        }
    }
}
