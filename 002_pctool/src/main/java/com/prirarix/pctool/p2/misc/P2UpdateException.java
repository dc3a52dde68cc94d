/*
 * An unchecked exception for update failures that carries an int code alongside the usual message
 * and cause. Each constructor passes its other arguments to RuntimeException and stores the code.
 */
package com.prirarix.pctool.p2.misc;

public class P2UpdateException extends RuntimeException {

    private final int code;

    public P2UpdateException(int code) {
        super();
        this.code = code;
    }

    public P2UpdateException(String message, int code) {
        super(message);
        this.code = code;
    }

    public P2UpdateException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    public P2UpdateException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }

    public P2UpdateException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace,
            int code) {
        super(message, cause, enableSuppression, writableStackTrace);
        this.code = code;
    }


    /**
     * The factory takes the code first, then reorders its arguments to match the constructor,
     * which expects message, cause, code.
     */
    public static P2UpdateException of(int code, String message, Throwable e) {
        return new P2UpdateException(message, e, code);
    }

    public int getCode() {
        return code;
    }
}
