/*
 * Integer result codes returned to the pages: 1 means success, 0 means failure.
 */
package com.prirarix.pctool.titlebox.constant;

public final class ErrorCode {

    private ErrorCode() {}

    /**
     * 成功
     */
    public static final int SUCCESS = 1;

    /**
     * 失败
     */
    public static final int FAILURE = 0;
}
