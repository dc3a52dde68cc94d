// Stand-in for the maker's Chromium wrapper (jfxcef): receives the value of an evaluated script.
package com.prirarix.jfxcef.web.event.js;

public interface JsReturnValueListener<T> {

    void onReturnValue(T value);
}
