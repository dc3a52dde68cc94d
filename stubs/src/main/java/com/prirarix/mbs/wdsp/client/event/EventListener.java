// Stand-in for the maker's remote-access library (mbs): remote desktop connection events.
package com.prirarix.mbs.wdsp.client.event;

public interface EventListener {

    void onConnectionEstablished();

    void onConnectionFailed();

    void onConnectionTerminated();

    void onError();
}
