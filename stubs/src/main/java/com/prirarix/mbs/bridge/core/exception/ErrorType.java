// Stand-in for the maker's remote-access library (mbs): why the relay refused a request.
package com.prirarix.mbs.bridge.core.exception;

public enum ErrorType {
    VERSION_NOT_MATCH, USERNAME_PASSWORD_ERROR, AGENT_OFFLINE, SERVER_ERROR
}
