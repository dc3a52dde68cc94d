/*
 * Callback that accepts a task key and an info string and ignores both. apply always returns null,
 * without logging or dispatching anything.
 */
package com.prirarix.pctool.plugins.toolkit.listener;

import java.util.function.BiFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessListener  implements BiFunction<String, String, Void> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessListener.class);

    @Override
    public Void apply(String taskId, String info) {
        return null;
    }

}
