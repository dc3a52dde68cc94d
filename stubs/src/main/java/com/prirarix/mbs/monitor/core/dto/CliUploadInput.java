// Stand-in for the maker's remote-access library (mbs): a line of session log sent to the agent's monitor.
package com.prirarix.mbs.monitor.core.dto;

public class CliUploadInput {

    private String username;

    private String protocol;

    private String host;

    private Number port;

    private String data;

    private String tunnelId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public Number getPort() {
        return port;
    }

    public void setPort(Number port) {
        this.port = port;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getTunnelId() {
        return tunnelId;
    }

    public void setTunnelId(String tunnelId) {
        this.tunnelId = tunnelId;
    }

    @Override
    public String toString() {
        return "CliUploadInput[user=" + username + ", protocol=" + protocol + ", target=" + host + ":" + port + ", tunnel=" + tunnelId
                + ", data=" + data + "]";
    }
}
