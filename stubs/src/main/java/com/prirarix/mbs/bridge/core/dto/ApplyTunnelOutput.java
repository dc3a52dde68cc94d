// Stand-in for the maker's remote-access library (mbs): an open tunnel; connect to tunnelServerHost:forwardPort to reach the target behind it.
package com.prirarix.mbs.bridge.core.dto;

public class ApplyTunnelOutput {

    private final String tunnelId;

    private final ProtocolEnum protocol;

    private final String tunnelServerHost;

    private final int forwardPort;

    public ApplyTunnelOutput(String tunnelId, ProtocolEnum protocol, String tunnelServerHost, int forwardPort) {
        this.tunnelId = tunnelId;
        this.protocol = protocol;
        this.tunnelServerHost = tunnelServerHost;
        this.forwardPort = forwardPort;
    }

    public String getTunnelId() {
        return tunnelId;
    }

    public ProtocolEnum getProtocol() {
        return protocol;
    }

    public String getTunnelServerHost() {
        return tunnelServerHost;
    }

    public int getForwardPort() {
        return forwardPort;
    }

    @Override
    public String toString() {
        return "ApplyTunnelOutput[tunnelId=" + tunnelId + ", protocol=" + protocol + ", tunnelServer=" + tunnelServerHost + ":"
                + forwardPort + "]";
    }
}
