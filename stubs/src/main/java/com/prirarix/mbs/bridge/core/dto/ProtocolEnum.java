// Stand-in for the maker's remote-access library (mbs): the kinds of traffic a tunnel carries.
package com.prirarix.mbs.bridge.core.dto;

public enum ProtocolEnum {
    TELNET, SSH, SHELL, SERIAL, SFTP, WDSP, MONITOR, HTTP, HTTPS
}
