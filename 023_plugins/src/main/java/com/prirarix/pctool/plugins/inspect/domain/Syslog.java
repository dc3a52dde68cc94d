/*
 * Wraps a list of syslog items as a single value.
 */
package com.prirarix.pctool.plugins.inspect.domain;

import java.util.List;

import lombok.Data;

@Data
public class Syslog {
    private List<SyslogItem> syslogItems;
}
