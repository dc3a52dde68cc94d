// Stand-in for the maker's remote-access library (mbs): where the agent's local server listens and how to log in to it.
package com.prirarix.mbs.bridge.core.dto;

public class StartLocalServerOutput {

    private final String host;

    private final Integer port;

    private final String username;

    private final String password;

    public StartLocalServerOutput(String host, Integer port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public Integer getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
