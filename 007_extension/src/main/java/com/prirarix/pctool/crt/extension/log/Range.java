package com.prirarix.pctool.crt.extension.log;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Byte range [start, end) of an extended entry in a log map file.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Range {
    int start;
    int end;
}
