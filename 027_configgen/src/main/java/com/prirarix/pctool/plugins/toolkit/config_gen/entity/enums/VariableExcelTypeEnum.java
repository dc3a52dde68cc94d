/*
 * Names the two layouts of a variable data sheet, ROWS and COLS, each with a lowercase value and
 * display text from ConfigGenNLSMessage. matchName finds a layout by its constant name.
 */
package com.prirarix.pctool.plugins.toolkit.config_gen.entity.enums;

import com.prirarix.pctool.plugins.toolkit.config_gen.i18n.ConfigGenNLSMessage;

import lombok.AllArgsConstructor;
import lombok.Getter;

import java.util.Arrays;
import java.util.Optional;

@Getter
@AllArgsConstructor
public enum VariableExcelTypeEnum {
    ROWS("rows", ConfigGenNLSMessage.config_gen_horizontal),
    COLS("cols", ConfigGenNLSMessage.config_gen_vertical);

    private final String value;
    private final String text;

    /**
     * 根据名称，匹配枚举
     */
    public static VariableExcelTypeEnum matchName(String name){
        VariableExcelTypeEnum[] values = values();
        // Compares against name(), not value, and ignores case, so "rows" and "ROWS" both give
        // ROWS. A null or unknown name matches nothing, and the method returns null.
        Optional<VariableExcelTypeEnum> first = Arrays.stream(values).filter(v -> v.name().equalsIgnoreCase(name)).findFirst();
        return first.orElse(null);
    }
}
