/*
 * Self-typed interface whose implementations fill themselves from a javax.script Bindings
 * attribute map via convert.
 */
package com.prirarix.pctool.crt.extension.inspect.entity;

import javax.script.Bindings;

public interface ReportExport<T extends ReportExport<T>> {
    
    void convert(Bindings attrs);
    
}
