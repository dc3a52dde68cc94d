/*
 * Lists the names of the communication ports that purejavacomm reports, logging them at info
 * level.
 */
package com.prirarix.pctool.crt.utils;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import purejavacomm.CommPortIdentifier;

public class CommPortUtils {

    private static final Logger logger = LoggerFactory.getLogger(CommPortUtils.class);

    private CommPortUtils() {
    }

    /**
     * Builds a new list on each call, in enumeration order, which is empty when no ports are
     * found.
     */
    public static List<String> getAvailableCommPorts() {
        List<String> availableList = new ArrayList<>();
        Enumeration<CommPortIdentifier> pidl =  CommPortIdentifier.getPortIdentifiers();
        while (pidl.hasMoreElements()) {
            availableList.add(pidl.nextElement().getName());
        }
        logger.info("system can use com list: {}", availableList);
        return availableList;
    }
}
