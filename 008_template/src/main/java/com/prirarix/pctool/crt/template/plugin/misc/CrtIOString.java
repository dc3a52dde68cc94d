package com.prirarix.pctool.crt.template.plugin.misc;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A command sent to the device and the text it answered.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CrtIOString {
    private String input;
    private String output;
}
