/*
 * Holds the module name that tags the custom events sent to the IPv6 page.
 */
package com.prirarix.pctool.plugins.toolkit.ipv6.constants;

/**
 * IPv6常量池.
 */
public class Ipv6Constants {

  /**
   * 模块名称.
   */
  public static final String MODULE_NAME = "IPV6";

  /**
   * Private, so this constant holder is never instantiated.
   */
  private Ipv6Constants() {

  }
}
