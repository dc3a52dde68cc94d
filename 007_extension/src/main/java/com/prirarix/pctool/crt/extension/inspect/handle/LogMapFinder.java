package com.prirarix.pctool.crt.extension.inspect.handle;

import com.prirarix.pctool.crt.extension.log.LogMap;

/**
 * Looks up a log map by ip, hostname or serial number.
 */
public interface LogMapFinder {

    LogMap findByIp(String ip);

    LogMap findByHostname(String hostname);

    LogMap findBySerialNumber(String serialNumber);
}
