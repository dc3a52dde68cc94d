// Stand-in for the maker's remote-access library (mbs): a request refused by the relay.
package com.prirarix.mbs.bridge.core.exception;

import java.io.IOException;

public class RpcException extends IOException {

    private static final long serialVersionUID = 1L;

    private final ErrorType errorType;

    public RpcException(ErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ErrorType getErrorType() {
        return errorType;
    }
}
