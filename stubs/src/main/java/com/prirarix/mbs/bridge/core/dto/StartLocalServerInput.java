// Stand-in for the maker's remote-access library (mbs): asks the agent to start a local server.
package com.prirarix.mbs.bridge.core.dto;

public class StartLocalServerInput {

    private ProtocolEnum protocol;

    private int suggestedPort;

    public ProtocolEnum getProtocol() {
        return protocol;
    }

    public void setProtocol(ProtocolEnum protocol) {
        this.protocol = protocol;
    }

    public int getSuggestedPort() {
        return suggestedPort;
    }

    public void setSuggestedPort(int suggestedPort) {
        this.suggestedPort = suggestedPort;
    }
}
