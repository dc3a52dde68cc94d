/*
 * Bundle activator for the IPv6 plugin: start loads the localized strings into Ipv6NLSMessage,
 * which the binder and handler read for titles and messages; stop releases nothing.
 */
package com.prirarix.pctool.plugins.toolkit.ipv6.activator;

import com.prirarix.pctool.plugins.toolkit.ipv6.i18n.Ipv6NLSMessage;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * IPV6计算器激活器.
 */
public class Ipv6Activator implements BundleActivator {

  @Override
  public void start(BundleContext bundleContext) throws Exception {
    // 国际化解析
    Ipv6NLSMessage.initializeMessages(Ipv6NLSMessage.class);
  }

  @Override
  public void stop(BundleContext bundleContext) throws Exception {

  }
}
