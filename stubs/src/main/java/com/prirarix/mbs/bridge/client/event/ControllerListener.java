// Stand-in for the maker's remote-access library (mbs): the controller's connection to the relay or the agent was lost.
package com.prirarix.mbs.bridge.client.event;

public interface ControllerListener {

    void disconnected();

    void agentOffline();
}
