/*
 * Wraps the ConnectTestTask that was activated so listeners can reach it. The setter can swap the
 * task after construction.
 */
package com.prirarix.pctool.basic.service.connection.event;

import com.prirarix.pctool.basic.service.connection.ConnectTestTask;

public class SingleTestActivatedEvent {

    private ConnectTestTask connectionTest;

    public SingleTestActivatedEvent(ConnectTestTask connectionTest) {
        this.connectionTest = connectionTest;
    }

    public ConnectTestTask getConnectionTest() {
        return connectionTest;
    }

    public void setConnectionTest(ConnectTestTask connectionTest) {
        this.connectionTest = connectionTest;
    }
}
