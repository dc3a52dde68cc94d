/*
 * Controller base type whose default field lookup returns null for every name.
 */
package com.prirarix.pctool.framework.handle;

public interface CefJavaController extends CefFieldFinder {

    @Override
    default Object getCefJavaField(String filedName) {
        return null;
    }
}
