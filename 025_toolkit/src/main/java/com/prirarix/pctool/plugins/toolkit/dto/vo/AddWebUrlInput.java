/*
 * Mutable pair of a web URL string and its name, with Lombok accessors.
 */
package com.prirarix.pctool.plugins.toolkit.dto.vo;

import lombok.Data;

@Data
public class AddWebUrlInput {

    private String webUrl;

    private String webName;
}
