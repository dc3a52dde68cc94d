/*
 * Plain mutable holder for three strings describing a local software entry.
 */
package com.prirarix.pctool.plugins.toolkit.dto.vo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The all-args constructor takes path, name and icon path, in that order.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class AddLocalSoftwareInput {

    private String softwarePath;

    private String softwareName;

    private String iconPath;
}
