package com.prirarix.pctool.crt.extension.inspect.handle;

import javax.script.Bindings;

@FunctionalInterface
public interface BaseRowConsumer {
    /**
     * Called once per row, with the row number and that row's bindings.
     */
    void accept(int rowNum, Bindings element);
}
