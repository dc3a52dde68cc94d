// Stand-in for the maker's remote-access library (mbs): a monitor call the other side refused.
package com.prirarix.mbs.monitor.core.exception;

import java.io.IOException;

public class RpcException extends IOException {

    private static final long serialVersionUID = 1L;

    private final String briefMessage;

    public RpcException(String briefMessage) {
        super(briefMessage);
        this.briefMessage = briefMessage;
    }

    public String getBriefMessage() {
        return briefMessage;
    }
}
