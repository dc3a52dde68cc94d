/*
 * Carries one imported log to the page: its file name, the import time in milliseconds, and a key
 * built from path and length.
 */
package com.prirarix.pctool.plugins.logdesensitize.dto;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ToString
@NoArgsConstructor
@AllArgsConstructor
public class DesensitizeDto {
    private String name;
    private Long uid;
    private String key;
}
