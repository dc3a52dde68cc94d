// Stand-in for the maker's remote-access library (mbs): the controller's connection to the agent's monitor
// service (through a tunnel): calls on the agent, the agent's calls back, session log upload.
package com.prirarix.mbs.monitor.client;

import com.prirarix.mbs.monitor.core.dto.CliUploadInput;
import com.prirarix.mbs.monitor.core.misc.CallHandler;
import com.prirarix.mbs.monitor.core.misc.RpcChannel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class MonitorClient {

    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;

    private final String host;

    private final int port;

    private final String username;

    private final String password;

    private volatile CallHandler callHandler;

    private volatile RpcChannel channel;

    public MonitorClient(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    public void setCallHandler(CallHandler callHandler) {
        this.callHandler = callHandler;
        RpcChannel current = channel;
        if (current != null) {
            current.setCallHandler(callHandler);
        }
    }

    public void connect() throws IOException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MILLIS);
            RpcChannel newChannel = new RpcChannel(socket);
            newChannel.hello(username, password);
            newChannel.setCallHandler(callHandler);
            newChannel.start("monitor-client-" + host + ":" + port);
            channel = newChannel;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }

    public void disconnect() {
        RpcChannel current = channel;
        channel = null;
        if (current != null) {
            current.close();
        }
    }

    public String call(String method, String params) throws IOException {
        RpcChannel current = channel;
        if (current == null || current.isClosed()) {
            throw new IOException("monitor not connected");
        }
        return current.call(method, params);
    }

    public void cliUpload(CliUploadInput input) throws IOException {
        call("cliUpload", input.getTunnelId() + "\t" + input.getProtocol() + "\t" + input.getHost() + "\t" + input.getPort() + "\t"
                + input.getUsername() + "\t" + input.getData());
    }
}
