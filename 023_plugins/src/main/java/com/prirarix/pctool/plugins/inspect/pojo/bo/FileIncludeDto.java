/*
 * Holds two rule-selection flags, both false unless set.
 */
package com.prirarix.pctool.plugins.inspect.pojo.bo;

import lombok.Data;

@Data
public class FileIncludeDto {

    private Boolean includeCbgRule = false;
    private Boolean includeKeyWordRule = false;

}
