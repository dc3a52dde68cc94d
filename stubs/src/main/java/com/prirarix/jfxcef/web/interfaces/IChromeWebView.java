// Stand-in for the maker's Chromium wrapper (jfxcef): a view that holds one native browser.
package com.prirarix.jfxcef.web.interfaces;

public interface IChromeWebView {

    long getBrowserId();
}
