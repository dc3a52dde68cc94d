package com.prirarix.pctool.crt.extension.log;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Position of one command occurrence in a log map, as listed by getCmdMeta().
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CmdPos {
    private String command;
    private int start;
    private int end;
    private int startLine;
    private int endLine;
}
