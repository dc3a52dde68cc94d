// Stand-in for the maker's remote-access library (mbs): the remote desktop view. The stand-in opens the
// connection to the desktop server but has no desktop decoder: it shows where it is connected.
package com.prirarix.mbs.wdsp.client;

import com.prirarix.mbs.wdsp.client.event.EventListener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

import javafx.application.Platform;
import javafx.scene.control.Label;
import javafx.scene.layout.StackPane;

public class WdspView extends StackPane {

    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;

    private final Label status = new Label();

    private volatile EventListener eventListener;

    private volatile Socket socket;

    public WdspView() {
        getChildren().add(status);
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    /** Connects to the desktop server named by the connection string (see ConnectionStrUtils). */
    public void connect(String connectionStr) throws IOException {
        URI uri = URI.create(connectionStr);
        Socket newSocket = new Socket();
        try {
            newSocket.connect(new InetSocketAddress(uri.getHost(), uri.getPort()), CONNECT_TIMEOUT_MILLIS);
        } catch (IOException e) {
            newSocket.close();
            throw e;
        }
        socket = newSocket;
        Platform.runLater(() -> {
            status.setText("remote desktop " + uri.getHost() + ":" + uri.getPort() + " (no desktop decoder in this stand-in)");
            EventListener listener = eventListener;
            if (listener != null) {
                listener.onConnectionEstablished();
            }
        });
    }

    public void disconnect() throws IOException {
        Socket current = socket;
        socket = null;
        if (current != null) {
            current.close();
        }
    }
}
