// Stand-in for the maker's remote-access library (mbs): answers the calls the other side of a monitor connection makes.
package com.prirarix.mbs.monitor.core.misc;

public interface CallHandler {

    String handleCall(String method, String params);
}
