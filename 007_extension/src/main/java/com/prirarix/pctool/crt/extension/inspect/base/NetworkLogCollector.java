/*
 * Lets a collector's SocketFactory be read and replaced.
 */
package com.prirarix.pctool.crt.extension.inspect.base;

import javax.net.SocketFactory;

public interface NetworkLogCollector {

    SocketFactory getSocketFactory();

    void setSocketFactory(SocketFactory factory);
}
