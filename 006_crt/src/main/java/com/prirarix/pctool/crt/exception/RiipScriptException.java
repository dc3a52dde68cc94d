/*
 * Wraps script execution errors, so outside code sees either this type or a plain IOException. The
 * constructors only forward to IOException.
 */
package com.prirarix.pctool.crt.exception;

import java.io.IOException;

/**
 * 脚本执行出错exception的封装，对外只能分为两种RiipScriptException，IOException
 */
public class RiipScriptException extends IOException {
    public RiipScriptException() {
        super();
    }

    public RiipScriptException(String e) {
        super(e);
    }

    public RiipScriptException(String s,Throwable cause) {
        super(s, cause);
    }

    public RiipScriptException(Throwable cause) {
        super(cause);
    }
}
