/*
 * Screen that keeps its own reference to the connection, so reConn can reopen that connection and
 * then resume its log writing.
 */
package com.prirarix.pctool.plugins.toolkit.inspect.context;

import com.prirarix.pctool.crt.connection.Connection;
import com.prirarix.pctool.crt.context.DefaultScreen;

import java.io.IOException;

public class JsScreen extends DefaultScreen {

    // 当前连接
    private Connection curConnection;

    /**
     * 创建Screen对象
     *
     * @param conn 当前连接
     */
    public JsScreen(Connection conn) {
        super(conn);
        this.curConnection = conn;
    }

    /**
     * 重新建立当前连接
     */
    public void reConn() throws IOException {
        this.curConnection.open();
        this.curConnection.resumeLogWriting();
    }

}
