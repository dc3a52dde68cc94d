// Stand-in for the maker's remote-access library (mbs): asks the agent to start a local server.
package com.prirarix.mbs.bridge.core.dto;

public class StartLocalServerInput {

    private ProtocolEnum protocol;

    private int suggestedPort;

    /** SERIAL: the agent's COM port to serve. */
    private String commPort;

    /** SERIAL: the COM port's baud rate. */
    private int baudRate;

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

    public String getCommPort() {
        return commPort;
    }

    public void setCommPort(String commPort) {
        this.commPort = commPort;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setBaudRate(int baudRate) {
        this.baudRate = baudRate;
    }
}
