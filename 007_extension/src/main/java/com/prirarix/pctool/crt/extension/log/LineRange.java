package com.prirarix.pctool.crt.extension.log;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One command's output in a log map: byte range [start, end) and its line range [startLine, endLine).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class LineRange {
    int start;
    int end;
    int startLine;
    int endLine;
}
