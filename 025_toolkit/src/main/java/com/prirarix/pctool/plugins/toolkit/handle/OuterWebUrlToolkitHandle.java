/*
 * Opens a tool that is only an external web address: the handle is selected for the WEB_OUTER
 * type, and exec passes the tool's web URL to the desktop browser helper.
 */
package com.prirarix.pctool.plugins.toolkit.handle;

import com.prirarix.pctool.framework.util.windows.DesktopUtils;
import com.prirarix.pctool.plugins.toolkit.dto.vo.ToolkitDto;
import com.prirarix.pctool.plugins.toolkit.entity.enums.ToolType;
import com.prirarix.pctool.plugins.toolkit.interfaces.ToolkitHandle;

/**
 * 外部网址
 */
public class OuterWebUrlToolkitHandle implements ToolkitHandle {

    @Override
    public boolean useful(ToolType source) {
        return ToolType.WEB_OUTER.equals(source);
    }

    @Override
    public void exec(ToolkitDto.Toolkit toolkitDto) {
        DesktopUtils.browse(toolkitDto.getWebUrl());
    }
}
