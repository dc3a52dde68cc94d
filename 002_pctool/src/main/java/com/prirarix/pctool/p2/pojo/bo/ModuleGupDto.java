/*
 * Holds one module's update answer from the server. The no-argument constructor presets a
 * localized default name and a GupDto built from "no".
 */
package com.prirarix.pctool.p2.pojo.bo;

import com.prirarix.pctool.p2.i18n.P2NLSMessage;

import lombok.Data;

@Data
public class ModuleGupDto {


    private String moduleId;

    private String moduleName;


    private GupDto gupDto;

    public ModuleGupDto() {
        moduleName = P2NLSMessage.p2_module_gup_name;
        gupDto = new GupDto("no");
    }

    public ModuleGupDto(String moduleId, String moduleName, GupDto gupDto) {
        this.moduleId = moduleId;
        this.moduleName = moduleName;
        this.gupDto = gupDto;
    }


}
