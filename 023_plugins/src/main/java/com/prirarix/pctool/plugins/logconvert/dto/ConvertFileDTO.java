package com.prirarix.pctool.plugins.logconvert.dto;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Imported log file entry for the page: name, import-time uid, and path-plus-length key.
 */
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ConvertFileDTO {
    private String name;
    private Long uid;
    private String key;
}
